/*
 * Translates Android remote-control key events into messages for web content, passed through the
 * MainActivity. D-pad arrows, Back, rewind and fast-forward go out as paired keydown and keyup
 * events, each with a key name, a numeric code and an auto-repeat flag. Other media and TV keys
 * are swallowed on press, and on release getKeyUpCommand turns them into one named command sent
 * with sendCommand. The boolean from onDispatchKeyEvent tells the caller whether the event was
 * consumed, so keys this class does not map keep their default system handling.
 */
package es.prilevel.tv.webviews;

import android.view.KeyEvent;
import android.widget.Toast;

import es.prilevel.tv.MainActivity;

public class WebViewKeyDispatcher {
    /**
     * Activity that receives every forwarded key event and command, and serves as the context for
     * toasts.
     */
    private MainActivity mContext;
    private IWebView webView;
    private boolean isLongPress = false;

    public WebViewKeyDispatcher(MainActivity context, IWebView webView) {
        this.mContext = context;
        this.webView = webView;
    }

    /**
     * Looks up the command by key code with an if-chain and returns null when nothing matches.
     * Several codes share a command: STOP and CLOSE both give "stop", and ZOOM_IN, ZOOM_OUT and
     * TV_ZOOM_MODE all give "changezoom". The only caller checks rewind and fast-forward before
     * this lookup, so those two keys reach the web side as key events.
     */
    private String getKeyUpCommand(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            return "play";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            return "next";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            return "pause";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            return "playpause";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            return "previous";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_CLOSE) {
            return "stop";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            return "rewind";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            return "fastforward";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
            return "changeaudiotrack";
        } else if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
            return "changesubtitletrack";
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            return "record";
        } else if (keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU) {
            return "info";
        } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            return "settings";
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return "search";
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT
                || keyCode == KeyEvent.KEYCODE_TV_ZOOM_MODE) {
            return "changezoom";
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            return "channeldown";
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            return "channelup";
        } else if (keyCode == KeyEvent.KEYCODE_GUIDE) {
            return "guide";
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return "menu";
        }
        // Null tells the caller the key is unmapped, so it can return false.
        return null;
    }

    private void toast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the event was handled here. For example, holding DPAD_UP first sends
     * keydown "ArrowUp" 38 with repeat false. Each auto-repeated press then sends keydown with
     * repeat true. Release sends keyup "ArrowUp" 38. Each call returns true.
     */
    public boolean onDispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Command keys are consumed on key down; their command is sent on key up.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The repeat flag is true only when Android reports an auto-repeat (repeat count
                // above zero) for a held key. The same name and code are sent again on release so
                // the web side gets a matching keyup.
                mContext.sendKeyEvent("keydown", "Back", 27, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                mContext.sendKeyEvent("keydown", "ArrowUp", 38, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                mContext.sendKeyEvent("keydown", "ArrowDown", 40, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                mContext.sendKeyEvent("keydown", "ArrowLeft", 37, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                mContext.sendKeyEvent("keydown", "ArrowRight", 39, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                mContext.sendKeyEvent("keydown", "MediaRewind", 412, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                mContext.sendKeyEvent("keydown", "MediaFastForward", 417, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                // Command keys return true on press without sending anything, which stops default
                // system handling. The command goes out only on release, so holding one of these
                // keys still sends a single command.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_CLOSE) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT
                    || keyCode == KeyEvent.KEYCODE_TV_ZOOM_MODE) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_GUIDE) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // Navigation keys and rewind/fast-forward are matched before the command table. On
            // release they send a keyup event, not a command.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mContext.sendKeyEvent("keyup", "Back", 27, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                mContext.sendKeyEvent("keyup", "MediaRewind", 412, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                mContext.sendKeyEvent("keyup", "MediaFastForward", 417, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                mContext.sendKeyEvent("keyup", "ArrowUp", 38, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                mContext.sendKeyEvent("keyup", "ArrowDown", 40, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                mContext.sendKeyEvent("keyup", "ArrowLeft", 37, event.getRepeatCount() > 0);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                mContext.sendKeyEvent("keyup", "ArrowRight", 39, event.getRepeatCount() > 0);
                return true;
            } else {
                // Every other released key goes through the command table. CAPTIONS is not
                // consumed on press above, so its press returns false. Its release still sends
                // "changesubtitletrack".
                String cmd = getKeyUpCommand(keyCode);
                if (cmd != null) {
                    mContext.sendCommand(cmd);
                    return true;
                }
            }
        }
        // Reached for keys mapped nowhere and for any action other than down or up. Returning
        // false lets the system process the event.
        return false;
    }
}
