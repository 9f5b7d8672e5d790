/*
 * Builds the whole settings screen in code when the fragment is created and wires each entry to
 * its action: opening an activity or dialog, launching an intent, or enabling and disabling
 * related switches. buildPreferenceScreen creates the categories in display order and fills them.
 * createSwitchPreference makes every boolean toggle, choosing the widget by API level. The fields
 * aboutCategory and musicVideoPreference are filled while the screen is built, and the keepShuffle
 * listener reads them later to swap in the entry made by createBugReportPreference.
 * bugReportUnlocked makes that swap happen once per fragment instance.
 */
package com.free.music.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.widget.Toast;

import com.free.music.ExcludeActivity;
import com.free.music.MusicActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import unnamed.AppLog;
import unnamed.DeviceUtils;
import unnamed.ScrobblingDialog;
import unnamed.TabsDialog;
import unnamed.ThemeDialog;
import unnamed.R;
import unnamed.PlayerControls;

public class SettingsFragment extends PreferenceFragment
{
	/**
	 * Assigned near the end of buildPreferenceScreen; the unlock listener checks it for null
	 * before adding to it.
	 */
	private PreferenceCategory aboutCategory;
	/**
	 * Stays null when the condition guarding its creation is false, so the unlock path must check
	 * it before removing it.
	 */
	private Preference musicVideoPreference;
	/**
	 * Lives only in this instance and is never stored, so a newly created fragment starts locked
	 * again.
	 */
	private boolean bugReportUnlocked;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reset before the screen is built so the unlock listener created during the build sees a
		// locked state.
		bugReportUnlocked = false;
		setPreferenceScreen(buildPreferenceScreen());
	}

	/**
	 * Each category is added to root before any child is added to it, because attaching a child
	 * uses the parent's preference manager, which a detached category does not yet have.
	 */
	private PreferenceScreen buildPreferenceScreen()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		PreferenceCategory generalSettings = new PreferenceCategory(getActivity());
		// Below Lollipop every category and plain entry gets a custom layout; from Lollipop on the
		// platform default is kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			generalSettings.setLayoutResource(R.layout.pref_category);
		}
		generalSettings.setTitle(R.string.general_settings);
		root.addPreference(generalSettings);

        // excluded folders
        Preference excludePreference = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			excludePreference.setLayoutResource(R.layout.pref_item);
		}
        excludePreference.setTitle(R.string.exclude_folder);
        excludePreference.setSummary(R.string.exclude_folder_desc);
		excludePreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(getActivity(), ExcludeActivity.class);
				startActivity(intent);
				return true;
			}
		});
		generalSettings.addPreference(excludePreference);

		// Tab view settings

		PreferenceCategory viewSettings = new PreferenceCategory(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			viewSettings.setLayoutResource(R.layout.pref_category);
		}
		viewSettings.setTitle(R.string.view_settings);
		root.addPreference(viewSettings);

		Preference tabsSettings = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			tabsSettings.setLayoutResource(R.layout.pref_item);
		}
		tabsSettings.setTitle(R.string.change_tabs);
		tabsSettings.setSummary(R.string.change_tabs_desc);
		tabsSettings.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				new TabsDialog(getActivity()).show();
				return true;
			}
		});
		viewSettings.addPreference(tabsSettings);

		// Artwork settings

		PreferenceCategory artworkSettings = new PreferenceCategory(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			artworkSettings.setLayoutResource(R.layout.pref_category);
		}

		artworkSettings.setTitle(R.string.artwork_settings);
		root.addPreference(artworkSettings);

		// Every artwork toggle defaults to true, and the enable checks below use the same true
		// default when a key has not been stored yet.
		final Preference showArtworkPreference = createSwitchPreference("showArtwork",
				R.string.show_artwork, R.string.show_artwork_desc, true);

		final Preference downloadArtworkPreference = createSwitchPreference("downloadArtwork",
				R.string.download_artwork, R.string.download_artwork_desc, true);

		final Preference downloadWifiPreference = createSwitchPreference("downloadWiFi",
				R.string.download_wifi, R.string.download_wifi_desc, true);

		final Preference lockScreenPreference = createSwitchPreference("lockScreenArtwork",
				R.string.lock_screen_artwork, R.string.lock_screen_artwork_desc, true);

		// Sets the starting enabled state from stored values. For example, showArtwork true and
		// downloadArtwork false leaves download enabled but the Wi-Fi-only switch disabled, since
		// it needs both.
		boolean showArtwork = getPreferenceManager().getSharedPreferences().getBoolean("showArtwork", true);
		downloadArtworkPreference.setEnabled(showArtwork);
		downloadWifiPreference.setEnabled(showArtwork && getPreferenceManager().getSharedPreferences().getBoolean("downloadArtwork", true));
		lockScreenPreference.setEnabled(showArtwork);

		showArtworkPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				// Change listeners run before the new value is saved, so the changed switch's
				// state comes from newVal and only the other key is read from storage.
				downloadArtworkPreference.setEnabled(Boolean.TRUE.equals(newVal));
				downloadWifiPreference.setEnabled(Boolean.TRUE.equals(newVal) && getPreferenceManager().getSharedPreferences().getBoolean("downloadArtwork", true));
				lockScreenPreference.setEnabled(Boolean.TRUE.equals(newVal));

				return true;
			}
		});

		downloadArtworkPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				// Mirrors the rule above: the Wi-Fi-only switch needs both downloading and showing
				// artwork turned on.
				downloadWifiPreference.setEnabled(Boolean.TRUE.equals(newVal) && getPreferenceManager().getSharedPreferences().getBoolean("showArtwork", true));

				return true;
			}
		});


		artworkSettings.addPreference(showArtworkPreference);
		artworkSettings.addPreference(downloadArtworkPreference);
		artworkSettings.addPreference(downloadWifiPreference);
		artworkSettings.addPreference(lockScreenPreference);

		// playback settings

		PreferenceCategory playbackSettings = new PreferenceCategory(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			playbackSettings.setLayoutResource(R.layout.pref_category);
		}
		playbackSettings.setTitle(R.string.playback_settings);
		root.addPreference(playbackSettings);

		// Gapless playback is offered only on Jelly Bean and later; on older versions the switch
		// never appears.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Preference gaplessPreference = createSwitchPreference("gaplessPlayback", R.string.gapless_playback, R.string.gapless_playback_desc, true);
			gaplessPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (getActivity() instanceof MusicActivity)
					{
						PlayerControls musicService = ((MusicActivity) getActivity()).getMusicService();
						if (musicService != null)
						{
							// The value is written here before prepareNextSong because the
							// framework only stores it after this listener returns, and the
							// service needs the new setting when it prepares the next song. If the
							// activity is not a MusicActivity or has no service, nothing is
							// written here, and the framework still stores the value after true is
							// returned.
							getPreferenceManager().getSharedPreferences().edit().putBoolean("gaplessPlayback", Boolean.TRUE.equals(newValue)).apply();
							musicService.prepareNextSong();
						}
					}
					return true;
				}
			});
			playbackSettings.addPreference(gaplessPreference);
		}
		Preference keepShuffle = createSwitchPreference("keepShuffle", R.string.keep_shuffle, R.string.keep_shuffle_desc, true);
		// Changing this preference six times unlocks the bug report entry in the about section
		keepShuffle.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			// The counter belongs to this listener object, so it counts changes in both directions
			// and starts from zero each time the screen is rebuilt.
			private int clickCount;

			{
				clickCount = 0;
			}

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				++clickCount;
				// With the count at six or more, the first change that finds aboutCategory set
				// unlocks; later changes do nothing because of bugReportUnlocked.
				if (clickCount >= 6 && !bugReportUnlocked && aboutCategory != null)
				{
					bugReportUnlocked = true;

					if (musicVideoPreference != null)
					{
						// The music video entry is taken out so the bug report entry ends up last
						// in the about section.
						aboutCategory.removePreference(musicVideoPreference);
					}

					aboutCategory.addPreference(createBugReportPreference());

					Toast.makeText(getActivity(), "Now you can send bug report to developer", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		playbackSettings.addPreference(keepShuffle);

		// The car autoplay switch appears only on devices that report Bluetooth, and unlike the
		// other toggles it defaults to false.
		if (DeviceUtils.hasBluetoothFeature(getActivity()))
		{
			Preference androidAutoPreference = createSwitchPreference("disableAutoplay",
					R.string.disable_car_autoplay, R.string.disable_car_autoplay_desc, false);
			playbackSettings.addPreference(androidAutoPreference);
		}

		// Scrobbling
		Preference scrobbling = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			scrobbling.setLayoutResource(R.layout.pref_item);
		}
		scrobbling.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				new ScrobblingDialog(getActivity()).show();
				return true;
			}
		});
		scrobbling.setTitle(R.string.scrobbling);
		scrobbling.setSummary(R.string.scrobbling_via);
		scrobbling.setKey("scrobble");
		scrobbling.setDefaultValue("auto");
		playbackSettings.addPreference(scrobbling);

		// look & feel

		PreferenceCategory uiSettings = new PreferenceCategory(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			uiSettings.setLayoutResource(R.layout.pref_category);
		}
		uiSettings.setTitle(R.string.look_feel);
		root.addPreference(uiSettings);

		Preference themePreference = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			themePreference.setLayoutResource(R.layout.pref_item);
		}
		themePreference.setTitle(R.string.theme);
		themePreference.setSummary(R.string.theme_desc);
		themePreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				new ThemeDialog(getActivity()).show();
				return true;
			}
		});
		uiSettings.addPreference(themePreference);

		// about

		aboutCategory = new PreferenceCategory(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			aboutCategory.setLayoutResource(R.layout.pref_category);
		}
		aboutCategory.setTitle(R.string.about);
		root.addPreference(aboutCategory);

		Preference version = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			version.setLayoutResource(R.layout.pref_item);
		}
		version.setTitle(R.string.version);
		// Summary joins the app name and version name with a single space.
		version.setSummary(DeviceUtils.getAppName(getActivity()) + " " + DeviceUtils.getVersionName(getActivity()));
		version.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Opens the store listing for this app's own package.
				DeviceUtils.openInMarket(getActivity(), getActivity().getPackageName());

				return true;
			}
		});
		aboutCategory.addPreference(version);

		Preference developer = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			developer.setLayoutResource(R.layout.pref_item);
		}
		developer.setTitle(R.string.developer);
		// For a current year above 2015 the summary is that year as text; otherwise it is empty.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		developer.setSummary("" + (year > 2015 ? ("" + year) : ""));
		developer.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Returning false reports the click as not handled; this listener takes no action
				// of its own.
				return false;
			}
		});
		aboutCategory.addPreference(developer);

		Preference feedback = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			feedback.setLayoutResource(R.layout.pref_item);
		}
		feedback.setTitle(R.string.send_feedback);
		feedback.setSummary(R.string.report_issue);
		feedback.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Any Throwable from launching the viewer becomes an error toast, so a missing
				// browser cannot crash the settings screen.
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://facebook.com"));
					startActivity(intent);
				}
				catch (Throwable e)
				{
					DeviceUtils.showErrorToast(getActivity(), R.string.operation_failed, e, true);
				}

				return true;
			}
		});
		aboutCategory.addPreference(feedback);

		// The entry is created only when both checks fail: the install check and the named-package
		// check. Otherwise musicVideoPreference stays null.
		if (!DeviceUtils.isAmazonInstall(getActivity()) && !DeviceUtils.isPackageInstalled(getActivity(), "com.rhmsoft.tube"))
		{
			musicVideoPreference = new Preference(getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				musicVideoPreference.setLayoutResource(R.layout.pref_item);
			}
			musicVideoPreference.setIcon(R.drawable.ic_mv);
			musicVideoPreference.setTitle("Music Video Discovery");
			musicVideoPreference.setSummary(R.string.mv_desc);
			musicVideoPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						// Tries a market URI first; if no app handles it, the
						// ActivityNotFoundException falls through to the web store URL, and a
						// failure there shows an error toast.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.rhmsoft.tube&referrer=utm_source%3Dpulsar"));
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.rhmsoft.tube&referrer=utm_source%3Dpulsar"));
							startActivity(intent);
						}
						catch (Throwable t)
						{
							DeviceUtils.showErrorToast(getActivity(), R.string.operation_failed, t, false);
						}
					}

					return true;
				}
			});
			aboutCategory.addPreference(musicVideoPreference);
		}

		return root;
	}

	/**
	 * Builds the bug report entry; only the unlock path in the keepShuffle listener calls this.
	 */
	private Preference createBugReportPreference()
	{
		Preference bugReport = new Preference(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			bugReport.setLayoutResource(R.layout.pref_item);
		}
		bugReport.setTitle("Send Bug Report");
		bugReport.setSummary("Send logcat by email to developer.");
		bugReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The log file goes in the root of external storage, and the same path is attached
				// to the email below.
				File logcat = new File(Environment.getExternalStorageDirectory(), "logcat.txt");
				try
				{
					// exec starts the process and returns without waiting for it. With -d, logcat
					// writes the log so far and exits, so no process is left running.
					Runtime.getRuntime().exec("logcat -d -f " + logcat.getAbsolutePath());
				}
				catch (IOException e)
				{
					// A failure to start logcat is only logged; the email is still composed and
					// sent with the attachment URI.
					AppLog.logException(e);
				}

				// The message body starts with the package name, then adds version lines and
				// device details.
				String pkgName = getActivity().getPackageName();
				String message = "Pulsar:\n\nPackage: " + pkgName;
				try
				{
					// If the package lookup fails, the version lines are left out and the device
					// details are still added.
					PackageInfo info = getActivity().getPackageManager().getPackageInfo(pkgName, 0);
					message += "\nVersion Name: " + info.versionName + "\nVersion Code: " + info.versionCode;
				}
				catch (PackageManager.NameNotFoundException nnf)
				{

				}
				message += ("\n\n" + "Device Info:\n\nOS Release: " + Build.VERSION.RELEASE +
						"\nOS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" +
						"\nOS API Level: " + Build.VERSION.SDK_INT +
						"\nDevice: " + Build.DEVICE +
						"\nModel: " + Build.MODEL +
						"\nProduct: " + Build.PRODUCT +
						"\nBuild: " + Build.DISPLAY);
				// ACTION_SEND with an email MIME type, shown through a chooser, lets the user pick
				// the app that sends the message.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("vnd.android.cursor.dir/email");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@musicapp.example"});
				// The attachment is a file URI to the logcat output path, whether or not logcat
				// managed to write it.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logcat));
				intent.putExtra(Intent.EXTRA_SUBJECT, "Pulsar bug report with logcat");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(intent, "Send logcat by email..."));
				return true;
			}
		});

		return bugReport;
	}

	/**
	 * Returns a boolean toggle that stores its state under key. Below Lollipop it is a checkbox
	 * whose row and widget layouts are replaced with custom ones; from Lollipop on it is a native
	 * SwitchPreference.
	 */
	private Preference createSwitchPreference(String key, int title, int summary, boolean defVal)
	{
		Preference preference;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			TwoStatePreference checkBox = new CheckBoxPreference(getActivity());

			// Set the layout fields through reflection, falling back to the public setters
			try
			{
				// Writes the private layout field directly. If the field is missing or cannot be
				// set, the catch uses the public setter with the same layout.
				Field field = Preference.class.getDeclaredField("mLayoutResId");
				field.setAccessible(true);
				field.setInt(checkBox, R.layout.pref_item);
			}
			catch (Exception e)
			{
				checkBox.setLayoutResource(R.layout.pref_item);
			}

			try
			{
				// Same approach for the widget layout, so the checkbox shows the custom switch
				// widget instead of the stock box.
				Field field = Preference.class.getDeclaredField("mWidgetLayoutResId");
				field.setAccessible(true);
				field.setInt(checkBox, R.layout.pref_switch);
			}
			catch (Exception e)
			{
				checkBox.setWidgetLayoutResource(R.layout.pref_switch);
			}

			checkBox.setKey(key);
			checkBox.setTitle(title);
			checkBox.setSummary(summary);
			// The default applies only while nothing is stored under the key yet.
			checkBox.setDefaultValue(defVal);

			preference = checkBox;
		}
		else
		{
			SwitchPreference switchPreference = new SwitchPreference(getActivity());
			switchPreference.setKey(key);
			switchPreference.setTitle(title);
			switchPreference.setSummary(summary);
			switchPreference.setDefaultValue(defVal);

			preference = switchPreference;
		}

		return preference;
	}
}
