/*
 * Chooses and applies display modes (resolution and refresh rate) to suit a video stream, builds a
 * menu of the supported modes and logs HDR support. getDisplayModes loads the supported modes from
 * the UhdHelper and sorts them, so it must run before findBestDisplayMode or
 * buildCurrentDisplayOptions see anything but an empty array. findBestDisplayMode scans that
 * sorted array and takes the first mode that passes each rate test. setBestRefreshRate and
 * resetPreferredDisplayMode pass a mode id to the helper for a given Window, and log any exception
 * instead of throwing it.
 */
package es.prilevel.tv.media.Display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Display.HdrCapabilities;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.entities.MediaStream;
import es.prilevel.tv.model.entities.MediaStreamType;
import es.prilevel.tv.model.logging.ILogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DisplayHelper {

	/**
	 * Starts empty and is replaced by getDisplayModes, possibly with null. Searches take the first
	 * match, so its sort order decides which of several equal-rate modes wins.
	 */
	private Display.Mode[] mDisplayModes = new Display.Mode[0];

	/**
	 * Every mode query, mode switch, HDR query and listener registration goes through this one
	 * helper.
	 */
	private final UhdHelper mHelper;

	private final Context context;
	private final ILogger logger;
	
	/**
	 * Resolution keeps the current refresh rate and picks a width, Rate caps width at the current
	 * mode's width and picks a rate, and Both picks a rate under the requested width.
	 */
	public enum SwitchMode {
		Resolution,
		Rate,
		Both
	}

	public DisplayHelper(Context context,
						 ILogger logger)
	{
		this.context = context;
		this.logger = logger;
		
		mHelper = new UhdHelper(context);
	}

	/**
	 * Returns null when the array or rate is null or nothing matches. Rate tests run in order
	 * (double millihertz, exact millihertz, whole number, doubled whole number) and the first that
	 * finds a mode ends the search.
	 */
	private Display.Mode findBestDisplayMode(Float sourceFrameRate,
											 Integer videoWidth,
											 DisplayHelper.SwitchMode mode) {

		if(mDisplayModes != null && sourceFrameRate != null) {

			Display.Mode best = null;

			int requestedWidth;
			// Widths under 1920 or null give a 1920 cap, except that Resolution gives up; e.g.
			// 1280 in Both mode searches with 1920.
			if(videoWidth != null && videoWidth != 0 && videoWidth >= 1920)
			{
				requestedWidth = videoWidth;
			}
			else if (mode == SwitchMode.Resolution)
			{
				return null;
			}
			else
			{
				requestedWidth = 1920;
			}

			if(mode == SwitchMode.Both) {
				int rate;

				//Double rate to Double Rate
				if (best == null) {
					// Rates are compared in thousandths to absorb float noise: 23.976 becomes
					// 23976, doubled to 47952, which matches a 47.952 Hz mode.
					rate = Math.round(sourceFrameRate * 1000) * 2;
					logger.Debug("*** source rate for double comparison: %d", rate);
					for (Display.Mode m : mDisplayModes) {
						if (Math.round(m.getRefreshRate() * 1000) == rate && m.getPhysicalWidth() <= requestedWidth) {
							best = m;
							break;
						}
					}
				}

				//Regular Rate
				if (best == null) {
					rate = Math.round(sourceFrameRate * 1000);
					logger.Debug("*** source rate for comparison: %d", rate);

					for (Display.Mode m : mDisplayModes) {
						int x = Math.round(m.getRefreshRate() * 1000);
						// Both sides are ints here, so this holds only when the rounded millihertz
						// values are equal.
						if ((x == rate || Math.abs(rate - x) < 0.17) && m.getPhysicalWidth() <= requestedWidth) {
							best = m;
							break;
						}
					}
				}

				//Integer Match
				if (best == null) {
					rate = Math.round(sourceFrameRate);
					logger.Debug("*** source rate for single comparison: %d", rate);
					for (Display.Mode m : mDisplayModes) {
						// A float refresh rate is compared with a whole number, so 23.976 rounds
						// to 24 and matches only a mode reporting exactly 24.0.
						if (m.getRefreshRate() == rate && m.getPhysicalWidth() <= requestedWidth) {
							best = m;
							break;
						}
					}
				}

				//Double Integer match
				if(best == null) {
					rate = Math.round(sourceFrameRate) * 2;
					logger.Debug("*** source rate for double comparison: %d", rate);
					for (Display.Mode m : mDisplayModes) {
						if (m.getRefreshRate() == rate && m.getPhysicalWidth() <= requestedWidth) {
							best = m;
							break;
						}
					}
				}
			} else {
				// Resolution and Rate both need the current mode; without it no choice is made.
				Display.Mode current = getCurrentDisplayMode();
				if(current == null)
					return null;
				
				if(mode == SwitchMode.Resolution) {
					logger.Info("*** Searching for best resolution only with rate %s.  Requested resolution: %s", current.getRefreshRate(), requestedWidth);
					for (Display.Mode m : mDisplayModes) {
						// Requires the exact current refresh rate, so only the width can change.
						if (m.getRefreshRate() == current.getRefreshRate() && m.getPhysicalWidth() <= requestedWidth) {
							best = m;
							break;
						}
					}
				} else {
					logger.Info("*** Searching for best rate only with resolution %s.  Requested rate: %s", requestedWidth, sourceFrameRate);

					int doubleRate;

					//Double rate to Double Rate
					if (best == null) {
						doubleRate = Math.round(sourceFrameRate * 1000) * 2;
						for (Display.Mode m : mDisplayModes) {
							int mrate = Math.round(m.getRefreshRate() * 1000);
							// Here the width cap is the current mode's width, not requestedWidth,
							// so Rate mode never picks a wider mode.
							if (m.getPhysicalWidth() <= current.getPhysicalWidth() && mrate == doubleRate) {
								best = m;
								break;
							}
						}
					}

					//Regular Rate
					if (best == null) {
						int rate = Math.round(sourceFrameRate * 1000);
						for (Display.Mode m : mDisplayModes) {
							int x = Math.round(m.getRefreshRate() * 1000);
							if (m.getPhysicalWidth() <= current.getPhysicalWidth() && x == rate) {
								best = m;
								break;
							}
						}
					}

					//Integer Match
					if (best == null) {
						int rate = Math.round(sourceFrameRate);
						for (Display.Mode m : mDisplayModes) {
							if (m.getPhysicalWidth() <= current.getPhysicalWidth() && m.getRefreshRate() == rate) {
								best = m;
								break;
							}
						}
					}

					//Double Integer match
					if(best == null) {
						doubleRate = Math.round(sourceFrameRate) * 2;
						for (Display.Mode m : mDisplayModes) {
							if (m.getPhysicalWidth() <= current.getPhysicalWidth() && m.getRefreshRate() == doubleRate) {
								best = m;
								break;
							}
						}
					}
				}
			}

			return best;
		} else {
			return null;
		}
	}
	
	/**
	 * The default locale is used, so the decimal separator may differ; e.g. a 2160-high 23.976 Hz
	 * mode gives "2160/23.98" in an English locale.
	 */
	@SuppressLint("DefaultLocale")
	public static String getDisplayModeName(Display.Mode m) {
		
		return m.getPhysicalHeight() + "/" + String.format("%.2f", m.getRefreshRate());
		
	}
	
	/**
	 * Failures are logged, not rethrown, so callers cannot tell whether the switch happened.
	 */
	private void setRefreshRate(Window window, int id) {
		
		try {
			mHelper.setPreferredDisplayModeId(window, id, false);
		} catch(Exception ex) {
			logger.ErrorException("Error setting refresh rate", ex);
		}
		
	}

	/**
	 * Builds its own UhdHelper, so it needs no DisplayHelper instance; below API 24 it reports
	 * false.
	 */
	public static boolean supportsDV(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			UhdHelper dvHelper = new UhdHelper(context);
			List<Integer> hdrSupport = dvHelper.getHDRSupport();
			return hdrSupport.contains(HdrCapabilities.HDR_TYPE_DOLBY_VISION);
		}

		return false;
	}


	/**
	 * Each item's id is the mode id, so a selected item maps straight back to a mode, and its
	 * order index keeps the sorted order. The best mode for the stream is marked with " * " and
	 * the current mode is checked.
	 */
	public void buildCurrentDisplayOptions(MediaStream stream, Menu displayMenu) {
		
		Display.Mode currentBestMode = getCurrentBestDisplayMode(stream);
		Display.Mode currentMode = getCurrentDisplayMode();
		
		int itemId = 0;
		// No supported modes (null) give an empty menu.
		for(Display.Mode m : mDisplayModes != null ? mDisplayModes : new Display.Mode[0]) {
			
			String title = "";
			
			if(currentBestMode != null && currentBestMode.getModeId() == m.getModeId()) {
				title = " * ";
			}
			
			MenuItem item = displayMenu.add(5, m.getModeId(), itemId, getDisplayModeName(m) + title);
			
			item.setChecked(currentMode != null && m.getModeId() == currentMode.getModeId());
			itemId++;
		}
		
		// Group 5 is checkable but not exclusive, so the group itself does not enforce a single
		// checked item.
		displayMenu.setGroupCheckable(5, true, false);
		
	}

	/**
	 * Flags are appended in a fixed order, each later one with a leading comma; BRAVIA models get
	 * a "limited" Dolby Vision label.
	 */
	public void checkHDR() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			List<Integer> hdrSupport = mHelper.getHDRSupport();
			String hdrSupportText = "";

			if (hdrSupport.contains(HdrCapabilities.HDR_TYPE_HLG)) {
				hdrSupportText += "HDR";
			}
			if (hdrSupport.contains(HdrCapabilities.HDR_TYPE_HDR10)) {
				hdrSupportText += ",10";
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hdrSupport.contains(HdrCapabilities.HDR_TYPE_HDR10_PLUS)) {
				hdrSupportText += ",10+";
			}
			if (hdrSupport.contains(HdrCapabilities.HDR_TYPE_DOLBY_VISION)) {
				hdrSupportText += Build.MODEL.startsWith("BRAVIA") ? ",DV(limited)" : ",DV";
			}

			ILogger logger = AppLogger.getLogger(context);
			logger.Info("*** Supported HDR Types: %s", hdrSupportText);
		} else {
			ILogger logger = AppLogger.getLogger(context);
			logger.Info("*** OS does not support HDR");
		}
	}

	public Display.Mode getCurrentBestDisplayMode(MediaStream stream) {
		Display.Mode bestMode = null;
		
		// Non-video or null streams get no best mode; a null width falls back to the 1920 cap
		// inside findBestDisplayMode.
		if(stream != null && stream.getType() == MediaStreamType.Video) {
			bestMode = findBestDisplayMode(stream.getRealFrameRate(), stream.getWidth(), SwitchMode.Both);
		}
		
		return bestMode;
		
	}

	public Display.Mode getCurrentDisplayMode() {

		return mHelper.getMode();
		
	}
	
	@SuppressLint("DefaultLocale")
	public String getCurrentDisplayModeName() {
		
		String name = "";
		
		// Below API 23, or with an unknown current mode, the name is empty.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Display.Mode m = getCurrentDisplayMode();
			if(m != null) {
				name = m.getPhysicalHeight() + "/" + String.format("%.2f", m.getRefreshRate());
			}
		}
		
		return name;
	}

	public void getDisplayModes() {

		mDisplayModes = mHelper.getSupportedModes();

		if (mDisplayModes != null) {
			// Orders by height descending, then refresh rate ascending, e.g. 2160/24 before
			// 2160/60 before 1080/24.
			Arrays.sort(mDisplayModes, new Comparator<Display.Mode>() {
				@Override
				public int compare(Display.Mode lhs, Display.Mode rhs) {

					if (lhs.getPhysicalHeight() < rhs.getPhysicalHeight())
						return 1;
					else if (lhs.getPhysicalHeight() == rhs.getPhysicalHeight() && lhs.getRefreshRate() > rhs.getRefreshRate())
						return 1;
					else if (lhs.getPhysicalHeight() > rhs.getPhysicalHeight())
						return -1;
					else if (lhs.getRefreshRate() < rhs.getRefreshRate())
						return -1;

					return 0;
				}
			});

			logger.Info("** Available display refresh rates:");
			for (Display.Mode m : mDisplayModes) {
				logger.Info("%s/%s", m.getPhysicalHeight(), Float.toString(m.getRefreshRate()));
			}
		}
		
		// HDR support is logged on each refresh of the mode list.
		checkHDR();
		
	}
	
	public void registerModeChangeListener(UhdHelperListener listener) {
		
		mHelper.registerModeChangeListener(listener);
		
	}
	
	public void resetPreferredDisplayMode(Window window) {
		try {
			// Mode id 0 is passed to the helper in place of a specific mode.
			mHelper.setPreferredDisplayModeId(window, 0, false);
		}catch(Exception ex) {
			logger.ErrorException("Error resetting refresh rate", ex);
		}
	}
	
	public boolean setBestRefreshRate(Window window, MediaStream videoStream, SwitchMode mode) {
		
		if(videoStream == null) {
			logger.Error("Null video stream attempting to set refresh rate");
			return false;
		}
		
		Display.Mode currentMode = getCurrentDisplayMode();
		// A missing width becomes 1280, which Resolution mode rejects and the other modes raise to
		// 1920.
		Display.Mode bestMode = findBestDisplayMode(videoStream.getRealFrameRate(), videoStream.getWidth() != null ? videoStream.getWidth() : 1280, mode);
		
		if(bestMode != null) {
			
			logger.Info("*** Best refresh mode is: %s/%s", bestMode.getPhysicalHeight(), bestMode.getRefreshRate());

			// True means a switch was requested, not that it took effect, because setRefreshRate
			// swallows and logs failures.
			// An unknown current mode is switched from as well.
			if(currentMode == null || currentMode.getModeId() != bestMode.getModeId()) {
				
				if(currentMode != null) {
					logger.Info("*** Attempting to change refresh rate from %s/%s", currentMode.getPhysicalHeight(), currentMode.getRefreshRate());
				}
				
				setRefreshRate(window, bestMode.getModeId());
				
				return true;
				
			} else {
				logger.Info("Display is already in best mode");

			}

		} else {
			logger.Info("*** Unable to find display mode for refresh rate: %s", videoStream.getRealFrameRate());

		}
		
		return false;
	}
	
	public boolean supportsDisplayModeSwitching() {
		
		// API 23 and later always report support; older versions need more than one supported
		// mode.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return true;
		else if(mHelper.getSupportedModes() != null && mHelper.getSupportedModes().length > 1)
			return true;
		
		return false;
	}


	public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
		mHelper.unregisterDisplayModeChangeListener(listener);
	}
}
