package es.prilevel.tv.media;

import android.content.Context;
import android.os.Process;

/**
 * Which callers may browse the media library: this app, the system, and the Android Auto and Wear
 * apps that CarHelper and WearHelper name.
 */
public class PackageValidator {

    private final String ownPackageName;

    public PackageValidator(Context context) {
        ownPackageName = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }

        return ownPackageName.equals(callingPackage)
                || CarHelper.isValidCarPackage(callingPackage)
                || WearHelper.isValidWearCompanionPackage(callingPackage);
    }
}
