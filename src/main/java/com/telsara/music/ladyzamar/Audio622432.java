package com.telsara.music.ladyzamar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control button and as the playlist adapter's listener for
 * row taps and row context menus.
 */
public class Audio622432 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
/**
 * Static, so one checker is shared by every instance of this activity; isParentReachable passes it
 * this activity and a fixed name.
 */
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

/**
 * Stays -1 until onCreate finds this class's position in the activity_000_classes array; that
 * index is then used to look up the activity title for share texts.
 */
int activityIndex = -1;
/**
 * These receivers are non-null only between onStart and onStop; the null checks in onStart keep a
 * receiver from being registered twice.
 */
private AudioServiceReceiver stateReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private LocalBroadcastManager broadcastManager;
protected static final String EVENT_CATEGORY = "Audio";

protected RecyclerView trackList;
protected LinearLayoutManager layoutManager;
private CacheSyncTask cacheTask;

/**
 * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a settings or storage
 * permission request is in progress, and permissionTrackIndex holds the track; -1 in either means
 * nothing is pending, and every outcome of the request resets both.
 */
private int permissionRequestCode = -1;
private int permissionTrackIndex = -1;
private int toolbarColor;
private PlayerType playerType = PlayerType.STREAM;
private String currentTitle;

private static final String STARTED_FROM_NOTIFICATION = "fromNotification";
private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
private static final String ACTION_BAR_PENDING = "StartProgressWhenActionReady";
private static final String STATUS_TEXT = "StatusText";
/**
 * Intent extra naming the track to start playing once both the playlist and the audio service are
 * ready; -1 or absent means no auto play.
 */
private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

// Show Image Status
private static final String LAST_BAD7_HTML = "LastBad7Html";
/**
 * Keys under which the track-info dialog's state and texts are written in onSaveInstanceState and
 * read back in onCreate, so the dialog survives recreation.
 */
private static final String SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
private static final String TRACK_INFO_YEAR = "TrackInfoYear";
private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
/**
 * Stores pendingItem; finding it in the saved state tells onCreate that a track-info lookup was
 * still running when the activity was destroyed.
 */
private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

/**
 * When true, refreshAdapter or the service connection plays track 0 as soon as both the playlist
 * and the service are available, then clears the flag.
 */
private boolean autoPlayPending;

private Toast toast = null;
private int textColor = -536870913;
private ImageButton pauseButton;
private boolean retainingInstance;
private ImageButton playButton;
boolean showingTrackInfo;
String trackInfoTitle;
String trackInfoArtist;
String trackInfoAlbum;
String trackInfoYear;
String trackInfoDescription;
String trackInfoShoutcast;
int trackInfoScrollY;
private View trackInfoView;
/**
 * Volatile, so a write from another thread is seen by the UI thread that reads it in
 * isNewStatusUrl; a live item whose url equals this value is not looked up again.
 */
volatile String lastBadStatusUrl;
/**
 * The item whose info is being fetched: set before showDialog(3), cleared when the lookup reports,
 * fails or is cancelled, and saved across recreation while set.
 */
AudioItem pendingItem;
/**
 * serviceBound turns true in onServiceConnected; bindRequested is set as soon as bindService is
 * called, so a second bind is not issued while the first connection is still pending. onStop
 * clears both.
 */
private boolean serviceBound = false;
private boolean bindRequested = false;
private SeekBar seekBar;
private int tintColor = -536870913;
private Playlist playlist;
private TextView totalTimeView;
private TextView currentTimeView;
private TextView titleView;
/**
 * Flipped on every blinker tick, so the current-time text alternates between visible and invisible
 * while paused.
 */
private boolean blinkVisible = false;
private boolean ringtoneMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareActionVisible = true;
/**
 * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu then expands
 * the refresh item. Saved across recreation so a running expansion keeps its progress view.
 */
private boolean progressStartPending;
/**
 * Decides whether the refresh item stays in the options menu; it is true only for playlists that
 * the manager can expand.
 */
private boolean needRefreshAction;
private MenuItem refreshItem;
private AudioCacheService cacheService;
private AudioCacheApi pendingLoader;
private AudioService audioService;
private boolean cacheBound;
/**
 * True when Playlist.isExpandable says the list goes through the playlist manager; it also decides
 * whether onStop saves the list and onRestart reloads it.
 */
private boolean playlistExpandable;
/**
 * Created during field initialisation on the thread that builds the activity, so posted runnables
 * run on that thread after the current callback has returned.
 */
private final Handler handler = new Handler();
private int displayRotation=-1;
/**
 * Track index taken from the AUTO_PLAY_TRACK extra; -1 means none. It is consumed by whichever of
 * refreshAdapter or onServiceConnected first runs with both the playlist and the service present.
 */
private int autoPlayTrack=-1;
/**
 * The lookup currently running for dialog 3; while it is non-null, cancelling the progress dialog
 * cancels the task.
 */
TrackInfoTask trackInfoTask;


private boolean notificationMenuEnabled=true;

// Toggles the current time view on and off while playback is paused.
private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The time view is found lazily by setCurrentTime, so it can still be null when the
			// first tick runs.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

/**
 * Reschedules itself every 1000 ms only while the service reports playing, so the seek bar follows
 * the position during playback and the loop ends by itself once playback pauses or stops.
 * updateControls starts the loop.
 */
private Runnable progressRunnable=new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the service has no position yet; the bar is set to -1, which a
				// ProgressBar clamps to its minimum, and the text shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

    /**
     * On connection the cache service is pointed at the shared file audio_cache.dat, this
     * activity's older cache file is queued for merging into it, and a CacheSyncTask reconciles
     * the cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService=(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound =true;

            AudioCacheService cache = cacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0) {
                if (cache.cache != null) {
                    // The service already has a different file active. With no name at all, the
                    // shared file is activated directly; otherwise the current file is saved and
                    // unregistered first, so its records are written out before the switch.
                    if (!cacheFile.equals(cache.currentFilename)) {
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            cache.setActiveFile(cacheFile, true);
                        } else {
                            cache.saveCache(cache.currentFilename);
                            AudioCacheService.registerCache(cache.currentFilename, null);
                            cache.setActiveFile(cacheFile, false);
                        }
                    }
                } else {
                    cache.setActiveFile(cacheFile, false);
                }
            }

            // Merge the cache file of this activity into the shared cache file.
            String previousCacheFile = "Audio622432_cache.dat";
            // The merge runs only when the old file has not been marked as not found and is not
            // already the active file, and the loader is asked to delete the old file after
            // merging.
            if (previousCacheFile.length() > 0 && !AudioCacheService.isNotFound(cache, previousCacheFile)
                    && !previousCacheFile.equals(cache.currentFilename)) {
                Intent loaderIntent = new Intent(cache, AudioCacheLoader.class);
                loaderIntent.putExtra("com.telsara.music.ladyzamar.extra.FILENAME", previousCacheFile);
                loaderIntent.putExtra("com.telsara.music.ladyzamar.extra.MERGE_AND_DELETE", true);
                cache.startService(loaderIntent);
            }
            // A new task is started on every connection; onStop cancels it, because it reads the
            // activity's service fields from a background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio622432.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache as unbound and drops the pending loader reference.
            cacheBound =false;
            pendingLoader=null;
        }
    };

	/**
	 * Builds the share and now-playing text: the title followed by the present parts of artist,
	 * album and year in brackets, then the url after a space. For example, title "Song", no
	 * artist, album "A", year "1999" and a url "u" give "Song (A, 1999) u". With no title only the
	 * url is used, and with neither the empty string is put into the listening_to text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying="";

		if (item!=null) {

			String title = item.title;

			if (title!=null&&title.length()>0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The bracket is added only if at least one part exists, and parts are joined with
				// ", " in the fixed order artist, album, year, so a missing part leaves no empty
				// slot.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				// The url is added only when the item reports one, so a local track's text ends
				// after the bracket.
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " " ;
					}
					title+= item.url;
				}
				nowPlaying = title;
			} else {
				String url = item.url;
				if (url!=null&&url.length()>0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to,nowPlaying);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {

        }
	}

	/**
	 * Receives the playlist manager's results and replaces this activity's playlist with the one
	 * the manager holds in its static current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();

			if ("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares against
				// the old list: true when the service has no playlist yet or holds the same list
				// this activity showed.
				boolean isPlaying = audioService!=null
                        && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));

				// The modes are read before the field is replaced, since getRepeatMode and
				// getShuffleMode fall back to the old playlist's modes, and the loaded list then
				// takes them over.
				Playlist.RepeatMode repeatMode =getRepeatMode();
				Playlist.ShuffleMode shuffleMode =getShuffleMode();

				Playlist loaded = Audio622432_PlaylistManager.getCurrentPlaylist();

				if (loaded!=null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshAdapter, so the adapter already sees
					// the current index matched from the service and any pending auto play starts
					// on the synced list.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writing the loaded list back through the manager keeps the saved file in
					// step with the modes just applied.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
                        audioService.trackIndex =0;
					}

					updateControls();
					// Restarts the blinking time text when the service is paused on this list,
					// since the reloaded controls would otherwise show a paused track without it.
					if (audioService!=null&&isPlayingCurrentPlaylist()
							&&audioService.getState()== AudioService.PlaybackState.Paused) {
						startBlinker();
					}
				}
				return;
			}

			// The manager found no usable saved copy, so the playlist is built again from its
			// sources; expandPlaylist also shows the refresh progress.
			if ("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Handled like a load, except that nothing is saved here (the expand request already
			// asks the manager to save after expanding) and the refresh progress is collapsed.
			if ("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService!=null
                        && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode =getRepeatMode();
				Playlist.ShuffleMode shuffleMode =getShuffleMode();

				Playlist loaded = Audio622432_PlaylistManager.getCurrentPlaylist();
				if (loaded!=null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
                        audioService.trackIndex=0;
					}
				}

				// Collapsed even when the manager holds no playlist, so the progress view does not
				// stay open after a finished expansion.
				hideRefreshMenu();
				return;
			}

			if ("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			// The status extra must name a PlaylistStatus constant, because valueOf throws for any
			// other name; only ERROR_EXPANDING ends the refresh progress.
			if ("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();
			if (!"com.telsara.music.ladyzamar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.telsara.music.ladyzamar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service is playing this activity's playlist, so events
	 * for another list never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.telsara.music.ladyzamar.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.telsara.music.ladyzamar.extra.STATE");
				intent.getIntExtra("com.telsara.music.ladyzamar.extra.PLAYER_TYPE", 0);
				// The state extra must be present and name a PlaybackState constant, because
				// valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is loading: its title comes from the service, the pause button
					// shows, blinking ends and the position is reset to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// The title is cleared only when it shows something other than the no_track
					// text.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// While paused, the blinker flashes the current time.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					}
					default:
						break;
				}
				// The adapter is refreshed after every state change so that the rows' playing or
				// paused marks follow the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The position is in the same unit as the seek bar maximum, which updateControls takes
			// from the service duration, so it can be set on the bar directly and formatted for
			// the text.
			if ("com.telsara.music.ladyzamar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.telsara.music.ladyzamar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}

			// A missing or empty text shows no_track. A non-empty text is blanked while the
			// service is stopped and the title shows something other than no_track, so a stopped
			// player does not show a stale track name.
			if ("com.telsara.music.ladyzamar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.telsara.music.ladyzamar.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// An error broadcast that carries a message puts that message in the title.
			if (!"com.telsara.music.ladyzamar.broadcast.TRACK_CHANGED".equals(action)
					&& "com.telsara.music.ladyzamar.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.telsara.music.ladyzamar.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether this activity's parent can be reached, passing a fixed
		// name.
		return parentChecker.isReachable(this,"material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622432_activity_title);
	}

	/**
	 * -1 means no swatch colour was found, so the controls keep their background; the title colour
	 * is applied either way, and -1 there means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkVibrant, int titleTextColor){

		if (darkVibrant !=-1) {
			toolbarColor = darkVibrant;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId=0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default:throw new IllegalArgumentException("Invalid type: "+ ringtoneType);
        }
        return getString(stringId);
    }

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones only, that the device has telephony; each
	 * failed check ends in a long toast. When all pass, SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound(final int contextMenuItemId, int ringtoneType) {
		boolean externalStorageAvailable = isExternalStorageMounted();
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				// An invalid index leaves selectedItem null, which leads to the could-not-get-item
				// toast instead of an exception.
				if (playlist.isValidIndex(contextMenuItemId)) {
					selectedItem = playlist.getItem(contextMenuItemId);
				}
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(Audio622432.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio622432.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else{
						Intent msgIntent = new Intent(Audio622432.this, SetRingtoneService.class);
						msgIntent.putExtra("com.telsara.music.ladyzamar.SetRingtoneService.AUDIO_ITEM", selectedItem);
						msgIntent.putExtra("com.telsara.music.ladyzamar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msgIntent.putExtra("com.telsara.music.ladyzamar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(msgIntent);
					}
				} else {
					Toast.makeText(Audio622432.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(Audio622432.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			{
                String typeName = getSoundTypeName(ringtoneType);
                Toast.makeText(Audio622432.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            }
		}
	}

	/**
	 * A device with no TelephonyManager is treated as having telephony; only a phone type of NONE
	 * counts as having none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.context = getApplicationContext();

		setToolbarTitle(R.string.Audio622432_activity_title);

		// The control bar is inflated from music_controls into the stub. With NO_ID as the
		// inflated id, the inflated root keeps its own id instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View result = stub.inflate();
			if (result==null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields; updatePlayPauseButtons repeats the same lazy lookup if
		// these are still null.
		if (playButton==null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton==null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton backImageButton = (ImageButton) findViewById(R.id.prev);
		if (backImageButton != null) {
			backImageButton.setOnClickListener(this);
		}

		ImageButton forwardImageButton = (ImageButton) findViewById(R.id.next);
		if (forwardImageButton != null) {
			forwardImageButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton!=null) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		trackList.setLayoutManager(layoutManager);

		// Searches the class-name array for this class's full name, built as package name plus dot
		// plus entry; activityIndex stays -1 when no entry matches.
		if (activityIndex ==-1) {
			String[] clazzNames = getResources().getStringArray(R.array.activity_000_classes);
			String clazzName = getClass().getName();
			String packageName = getPackageName()+".";
			for (int i = 0, arrayLength = clazzNames.length; i < arrayLength; i++) {
				String clazzName2 = packageName + clazzNames[i];
				if (clazzName.equals(clazzName2)) {
					activityIndex = i;
					break;
				}
			}
		}

		// True when a pending item was restored, meaning the progress dialog's lookup was still
		// running when the activity was destroyed.
		boolean alreadyGettingTrackInfo=false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_DIALOG);
			lastBadStatusUrl =savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			alreadyGettingTrackInfo=pendingItem!=null;
			trackInfoTitle =savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum =savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist =savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear =savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast =savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription =savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			currentTitle = savedInstanceState.getString(STATUS_TEXT);
			// The saved title is shown at once, before any service broadcast arrives.
			if (currentTitle!=null) {
				setTrackTitle(currentTitle);
			}
			progressStartPending=savedInstanceState.getBoolean(ACTION_BAR_PENDING);
			needRefreshAction=savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable=savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent!=null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK,-1);
			intent.getBooleanExtra(STARTED_FROM_NOTIFICATION, false);
		}
		autoPlayPending =false;

		// With the manager idle, an expandable list is loaded through the manager and a fixed list
		// is built here from resources without it.
		if (!Audio622432_PlaylistManager.isSavingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
					needRefreshAction = true;
					// The manager's default max age is one day. When a track-info dialog is showing
					// or a lookup was pending across recreation, a max age of 0 is passed instead.
					loadPlaylist(!showingTrackInfo && !alreadyGettingTrackInfo
							? Audio622432_PlaylistManager.PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS : 0L);
			} else {

                // The expander key is the asset folder plus "/playlist_0", the same key that
                // expandPlaylist uses, so both paths describe the same list.
                String assetFolder = "Audio622432";

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = assetFolder + "/" + "playlist_0";
                expander.sourceType = Playlist.PlaylistExpander.SourceType.ASSETS;

                Resources res = getResources();

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;

                // The four resource arrays are passed together to setTracks, which builds the
                // tracks from them.
                files = res.getStringArray(R.array.Audio622432_track_files);
                titles = res.getStringArray(R.array.Audio622432_track_titles);
                descriptions = res.getStringArray(R.array.Audio622432_track_descriptions);
                types = res.getStringArray(R.array.Audio622432_track_types);

                expander.setTracks(files, titles, descriptions, types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.ownerName = getClass().getName();

                playlist=expander.build();
                refreshAdapter();

			}
		} else {
			// On a cold start the expandable flags are computed now; after recreation they already
			// came from the saved state.
			if (savedInstanceState==null) {
				needRefreshAction=playlistExpandable=Playlist.isExpandable(this);
			}
			// When the manager is expanding, the refresh progress is shown right away, and it is
			// collapsed when the manager broadcasts the result.
			if (Audio622432_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
			// The manager runs this load after the save or expansion under way, or at once when an
			// earlier run left that status behind, so the list gets the saved playlist either way.
			loadPlaylist(Audio622432_PlaylistManager.PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS);
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colours are applied once here; onToolbarSwatchReady applies them again when a
		// swatch colour is ready.
		applyToolbarColors(-1);

	}

	/**
	 * Sets textColor from the argument or from the toolbar theme, derives tintColor from it
	 * through the theme, and colours the play, pause, previous and next buttons and the texts with
	 * textColor. The shuffle and repeat icons get tintColor, which the indicator methods switch to
	 * textColor while a mode is on.
	 */
	private void applyToolbarColors(int titleTextColor) {
		// -1 asks for the theme's toolbar colour; if the theme attribute is 0, textColor keeps its
		// previous value.
		if (titleTextColor ==-1) {
			int currentTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (currentTheme!=0) {
				Context themedContext = ThemeUtils.getThemedContext(this,currentTheme);
				titleTextColor = ThemeUtils.getToolbarColor(themedContext);
				textColor = titleTextColor;
			}
		} else {
			textColor = titleTextColor;
		}

		tintColor = textColor;

		int currentTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (currentTheme!=0) {
			Context themedContext = ThemeUtils.getThemedContext(this,currentTheme);
			tintColor = ThemeUtils.getTintColor(themedContext, textColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

		TextView titleTextView=(TextView)findViewById(R.id.track_title);
		if (titleTextView!=null) {
			titleTextView.setTextColor(textColor);
		}

		TextView timeTextView=(TextView)findViewById(R.id.time_current);
		if (timeTextView!=null) {
			timeTextView.setTextColor(textColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
            prevImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null ) {
            nextImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView !=null) {
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView !=null) {
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationTextView=(TextView)findViewById(R.id.time_total);
		if (durationTextView!=null) {
			durationTextView.setTextColor(textColor);
		}

	}

	/**
	 * Puts an empty playlist holding the key, modes and owner into the manager's static slot, then
	 * sends the manager the four track array ids and the file name with save-after-expanding set.
	 * The manager broadcasts EXPANDED or ERROR, and until then the refresh progress is shown.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622432_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio622432/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName=getClass().getName();

		Audio622432_PlaylistManager.setCurrentPlaylist(expander.build());

		expanderIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622432_track_files);
		expanderIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622432_track_titles);
		expanderIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622432_track_descriptions);
		expanderIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622432_track_types);
		expanderIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.FILENAME", "Audio622432_playlist.json");
		expanderIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);
		showRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later calls, then restores
	 * the scroll position. With both the playlist and the service present, a pending autoPlayTrack
	 * wins over autoPlayPending, and both are cleared after the attempt even when nothing was
	 * played.
	 */
	private void refreshAdapter() {

		if (trackList==null) {
			return;
		}
		if (trackList.getAdapter()==null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio622432.this, this, this, playlist);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter)trackList.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist!=null&&audioService!=null) {
			boolean isPlaying=false;
			if (autoPlayTrack>=0) {
				isPlaying=playlist.isSameAs(audioService.getPlaylist());
                // Playback starts when the service is active, or when it is paused on a different
                // list; if it is paused on this same list nothing starts, so the paused track is
                // kept.
                if (audioService.isActive()||(audioService.isPaused()&&!isPlaying)) {
					playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()||(audioService.isPaused()&&!isPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending =false;
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already plays the same list in another object, the service's current
		// track is found again in the new list before the list is handed over. The service's own
		// index is used while it still points at the current item, then a search by equals, then a
		// case-insensitive url search. A service list unrelated to the new one makes the method
		// return without replacing it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.onBeforeCompare();
				// Compares with the playlist field, which the callers have already set to
				// newPlaylist; when they are equal, no index search is needed.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// The second pass matches by url alone, ignoring case: a current item
							// with url "X.mp3" matches a new item whose url is "x.mp3" even when
							// the items themselves are not equal.
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so that its rows show the same
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Creates the managed dialogs: 2 is the track info view and 3 the indeterminate progress shown
	 * during a lookup. onPrepareDialog fills or starts them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cleared on OK or cancel so that a recreated activity does not
								// show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the lookup, clears pendingItem so it is not saved, and removes
				// the cached dialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask!=null) {
							trackInfoTask.cancel(true);
							trackInfoTask=null;
							pendingItem=null;
							removeDialog(3);
						}
					}
				});
				return dialog;

			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Negative positions are ignored, so a row without a valid position does nothing.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventKey();

		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id is the track index, so
	 * onContextItemSelected can read both back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info, 11 download and play, 12 download, 13 cancel download, 14 play, 16 pause, 17 stop, 18
	 * restart, 19 delete.
	 */
	@Override
	public void onItemContextMenu( ContextMenu contextMenu, int contextMenuTrackIndex) {
		if (playlist!=null&&playlist.isValidIndex(contextMenuTrackIndex)) {
			AudioItem item = playlist.getItem(contextMenuTrackIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, contextMenuTrackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneMenuEnabled&&hasTelephony()) {
				contextMenu.add(1, contextMenuTrackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, contextMenuTrackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, contextMenuTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, contextMenuTrackIndex, 0, R.string.audio_context_menu_share);
			}

			// Each cache and playback entry is offered when its handler in onContextItemSelected
			// would act on it.
			if (item != null && item.isCacheable() && !item.source.isLive()) {
				contextMenu.add(11, contextMenuTrackIndex, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, contextMenuTrackIndex, 0, R.string.audio_context_menu_download);
			}
			// Cancel download appears only while the cache reports the track as QUEUED or
			// DOWNLOADING.
			if (item != null && cacheService != null && cacheService.cache != null) {
				CacheItem.CacheStatus status = cacheService.cache.getStatus(item.url);
				if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
					contextMenu.add(13, contextMenuTrackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
			}
			contextMenu.add(14, contextMenuTrackIndex, 0, R.string.audio_context_menu_play);
			// Pause and stop appear only for the service's current track in this same list.
			boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(contextMenuTrackIndex);
			if (current) {
				contextMenu.add(16, contextMenuTrackIndex, 0, R.string.audio_context_menu_pause);
				contextMenu.add(17, contextMenuTrackIndex, 0, R.string.audio_context_menu_stop);
			}
			// Restart appears for the current track, or for any track while both services are
			// bound.
			if (current || (audioService != null && cacheService != null)) {
				contextMenu.add(18, contextMenuTrackIndex, 0, R.string.audio_context_menu_restart);
			}
			if (item != null) {
				contextMenu.add(19, contextMenuTrackIndex, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 means an entry that did not come from this menu,
		// which goes to the superclass.
		int contextMenuTrackIndex = item.getItemId();
		if (contextMenuTrackIndex==-1) {
			return super.onContextItemSelected(item);
		}
        int group=item.getGroupId();
		switch(group) {
            // The share text comes from getNowPlayingText, with the activity title as the fallback
            // text.
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                        if (selectedItem != null) {
                            String message = getNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio622432.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio622432.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // From Android M on, WRITE_SETTINGS has to be granted on the system settings screen
            // first; only then is the storage permission checked in setAsSoundWithPermission.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1,contextMenuTrackIndex);
                    } else {
                        requestWriteSettingsPermission(1,contextMenuTrackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2,contextMenuTrackIndex);
                    } else {
                        requestWriteSettingsPermission(2,contextMenuTrackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3,contextMenuTrackIndex);
                    } else {
                        requestWriteSettingsPermission(3,contextMenuTrackIndex);
                    }
                }
                break;
            }
            // The item is stored and the progress dialog opened; onPrepareDialog for dialog 3
            // starts the lookup for it.
            case 6: {
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(contextMenuTrackIndex);
                    if (trackInfo != null) {
                        pendingItem = trackInfo;
                        showDialog(3);
                    }
                }
                break;
            }
            // Builds a PLAY intent for this track with the playlist id, the manager prefix and the
            // title, plus a pending intent that makes the manager load the saved JSON, and wraps
            // the PLAY intent in a pending intent that the cache fires after the download. Without
            // a bound cache service the same request goes through a DOWNLOAD intent with the
            // auto-play extras.
            case 11: {
                if (playlist!=null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if (selectedItem!=null&&selectedItem.isCacheable()&&!selectedItem.source.isLive()) {
                        // Each PendingIntent gets a new request code: with flags 0 an existing
                        // PendingIntent whose intent matches, extras not counted, would be
                        // returned with its old extras, so a fresh code keeps this track's index
                        // and title.
                        int startRequestCode = RequestCodes.next();

                        Playlist selectedPlaylist=playlist;

                        String builtInActivityTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.telsara.music.ladyzamar.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.telsara.music.ladyzamar.extra.TRACK_INDEX", contextMenuTrackIndex);
                        playIntent.putExtra("com.telsara.music.ladyzamar.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_MANAGER_PREFIX", Audio622432_PlaylistManager.getPrefix());
                        if (builtInActivityTitle != null && !builtInActivityTitle.isEmpty()) {
                            playIntent.putExtra("com.telsara.music.ladyzamar.extra.TITLE", builtInActivityTitle);
                        }

                        Intent playlistIntent = Audio622432_PlaylistManager.createLoadIntent(this,
                                "Audio622432_playlist.json");
                        playIntent.putExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent startPendingIntent = PendingIntent.getService(this, startRequestCode, playIntent, 0);
                        if (startPendingIntent != null) {
                            if (cacheService == null) {

                                Intent downloadIntent = new Intent("com.telsara.music.ladyzamar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(downloadIntent);

                            } else {
                                cacheService.download(selectedItem.url, false, true, startPendingIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(Audio622432.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            }
            // Downloads only, with auto play off; cacheable, non-live tracks only, the same rule
            // the menu uses.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if (selectedItem!=null&&selectedItem.isCacheable()&&!selectedItem.source.isLive()) {

                        Intent downloadIntent;
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.telsara.music.ladyzamar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(selectedItem.url);
                        }
                    }
                }
                break;
            }
            // The status is checked again before the cancel, because the download may have
            // finished since the menu was built; the cancel intent names the url, a timestamp and
            // the active cache file.
            case 13: {
                if (playlist!=null&&cacheService!=null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if (selectedItem!=null) {
                        AudioCacheService service = cacheService;
                        String url = selectedItem.url;
                        if (service.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = service.cache.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.telsara.music.ladyzamar.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.telsara.music.ladyzamar.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.telsara.music.ladyzamar.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups play the chosen track the same way a row tap does.
            case 14:
            case 15: {
                playTrack(contextMenuTrackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Acts only when the track is the service's current one in this list; group 16 sends
            // the pause action and 17 the stop action.
            case 16:
            case 17: {
                if (audioService!=null) {
                    Intent stopIntent=null;
                    if(playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuTrackIndex)) {
                        audioService.trackIndex=0;
                        audioService.setAutoPlay(false);
                        if (group==16) {
                            stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        } else {
                            stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    if (stopIntent!=null) {
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the current track the service seeks to 0 and the cached size is reset to 0; for
            // any other track only the size is reset, and only while the cache is bound. The
            // adapter is refreshed only if something changed.
            case 18: {
                boolean changed=false;
                if (audioService!=null && playlist!=null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuTrackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService!=null) {
                            cacheService.setItemSize(playlist.getUrl(contextMenuTrackIndex),0);
                        }
                        changed=true;
                    } else if (cacheService!=null) {
                        cacheService.setItemSize(playlist.getUrl(contextMenuTrackIndex),0);
                        changed=true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                if (playlist!=null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if (selectedItem!=null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.telsara.music.ladyzamar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(selectedItem.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
		}
		return true;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings=true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings=Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the menu group and the track, then opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int menuGroup, int contextMenuTrackIndex) {
		permissionRequestCode = menuGroup;
		permissionTrackIndex = contextMenuTrackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.telsara.music.ladyzamar"));
                        startActivityForResult(settingsIntent, 50);
						break;
					}
					default: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen closes, the grant is checked again and the remembered request
		// continues only when both stored values are set.
		if (requestCode==50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group passed by setAsSoundWithPermission; a grant runs
	 * setAsSound for the remembered track. The pending state is cleared in every case afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before a track can be set as a sound. Without it, a rationale
	 * dialog or a direct request follows, using the menu group as the request code; with it, the
	 * sound is set at once and the pending state cleared.
	 */
	private void setAsSoundWithPermission(int menuGroup, int itemIndex) {
		permissionRequestCode = menuGroup;
		permissionTrackIndex = itemIndex;
		boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!permissionGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads the field rather than the argument; the field still holds
								// menuGroup unless the dialog's cancel path has cleared it.
								ActivityCompat.requestPermissions(Audio622432.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
			}
		} else {
			switch(menuGroup) {
				case 1: {
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                	break;
				}
				case 2: {
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * For dialog 2, fills the inflated view from the track-info fields; each section's heading,
	 * line and text are hidden when their field is empty, so only present details show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							// An empty or missing title shows the track_has_no_title text.
							titleTextView.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0?trackInfoTitle:getString(R.string.track_has_no_title));
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistBorder = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null&&trackInfoArtist.length()>0) {
							if (artistHeading!=null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistBorder != null) {
								artistBorder.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}

						} else {
							if (artistHeading!=null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistBorder != null) {
								artistBorder.setVisibility(View.GONE);
							}
							if (artistTextView!=null) {
								artistTextView.setVisibility(View.GONE);
							}

						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumBorder = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null&&trackInfoAlbum.length()>0) {
							if (albumHeading!=null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumBorder != null) {
								albumBorder.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading!=null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumBorder != null) {
								albumBorder.setVisibility(View.GONE);
							}
							if (albumTextView!=null) {
								albumTextView.setVisibility(View.GONE);
							}

						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearBorder = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null&&trackInfoYear.length()>0) {
							if (yearHeading!=null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearBorder != null) {
								yearBorder.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading!=null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearBorder != null) {
								yearBorder.setVisibility(View.GONE);
							}
							if (yearTextView!=null) {
								yearTextView.setVisibility(View.GONE);
							}

						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastBorder = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null&&trackInfoShoutcast.length()>0) {
							if (shoutcastHeading!=null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastBorder != null) {
								shoutcastBorder.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading!=null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastBorder != null) {
								shoutcastBorder.setVisibility(View.GONE);
							}
							if (shoutcastTextView!=null) {
								shoutcastTextView.setVisibility(View.GONE);
							}

						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionBorder = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null&&trackInfoDescription.length()>0) {
							if (descriptionHeading!=null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionBorder != null) {
								descriptionBorder.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Posted so the scroll runs after the text has been laid out,
									// so the saved offset can be reached.
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}

							}
						} else {
							if (descriptionHeading!=null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionBorder != null) {
								descriptionBorder.setVisibility(View.GONE);
							}
							if (descriptionTextView!=null) {
								descriptionTextView.setVisibility(View.GONE);
							}

						}
					}
				}
				break;
			}
			// Starts the lookup for pendingItem: live streams parse their status page by url,
			// asset tracks read the asset file in the playlist folder, and any other track goes
			// through the cache lookup. With no pending item the dialog is removed.
			case 3: {
				final AudioItem item=pendingItem;
				if (item!=null) {
					if (item.source.isLive()) {
						// A live item is looked up again only when its url differs from
						// lastBadStatusUrl. Otherwise the dialog opens with empty track data.
						if (isNewStatusUrl(item.url)) {
							pendingItem = item;
							StreamTrackInfoTask pageParser = new StreamTrackInfoTask(new TrackDataCallback(this, item));
							trackInfoTask = pageParser;
							pageParser.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, TrackData.empty());
						}
					}
					else {
						pendingItem=item;
						TrackInfoCallback callback=new TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetTrackInfoTask getter = new AssetTrackInfoTask(callback);
							trackInfoTask=getter;
							try {
								String url=item.url;
								// Asset paths are relative to the playlist folder when it has one:
								// a folder "tracks" and url "a.mp3" open "tracks/a.mp3".
								String assetFolder=playlist.folder;
								if (assetFolder!=null&&!"".equals(assetFolder)) {
									url = assetFolder + "/" + url;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
								getter.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask=null;
								pendingItem=null;
								if (handler!=null) {
									// On failure the dialog is shown from a posted runnable, after
									// onPrepareDialog has returned, with only the item's own text.
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							CacheTrackInfoTask getter = new CacheTrackInfoTask(callback);
							trackInfoTask=getter;
							getter.execute(new String[]{item.url});
						}
					}

				} else {
					// Posted so the removal runs after this prepare call has returned.
					if (handler!=null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Called with a lookup result: clears the lookup state at once, then on the handler removes
	 * the progress dialog, fills the info fields and shows dialog 2. Real track data adds its
	 * description under the title after a blank line and builds a status block of online state,
	 * listener counts and bitrate; artist, album and year are blanked and the description comes
	 * from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData) {
		trackInfoTask=null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// Null and the value returned by TrackData.empty() both count as no data,
					// which leaves only the item's own title.
					if (trackData != null && trackData!=TrackData.empty()) {
						String separator = System.getProperty("line.separator");
						trackInfoTitle = trackData.getDescription().length()>0?(item.title + separator+separator + trackData.getDescription()):item.title;
						shoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, trackData.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, trackData.maxListeners) + separator +
								getString(R.string.metadata_bitrate, trackData.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewStatusUrl(item.url);
				}
			});
		}

	}

	// Clears the last track's info, so no field of it shows with the next track.
	void resetTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	// The lookup is over, so cancelling the progress dialog has nothing left to stop.
	void stopRefreshing() {
		trackInfoTask = null;
		pendingItem = null;
	}

	// Drops the info dialog's old views, so the next showDialog(2) fills new ones.
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * currentTitle is kept even when the view is missing, because it is saved with the instance
	 * state and compared against the no_track text.
	 */
	private void setTrackTitle(String title) {
		currentTitle = title;
		if (titleView==null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of waiting behind it;
	 * null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message==null||message.length()==0) {
			return;
		}
		if (toast==null) {
			toast = Toast.makeText(Audio622432.this, "", Toast.LENGTH_SHORT);
		}

		if (toast!=null) {
			toast.setText(message);
			toast.show();
		}

	}

	/**
	 * A null url gives false; any other url that differs from lastBadStatusUrl, including when
	 * that is still null, gives true.
	 */
	private boolean isNewStatusUrl(String url) {
		boolean newUrl=false;
		if (url!=null&&!url.equals(lastBadStatusUrl)) {
			newUrl=true;
		}
		return newUrl;
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem !=null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, lastBadStatusUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_DIALOG,showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView!=null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll!=null) {
					trackInfoScrollY = scroll.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(ACTION_BAR_PENDING, progressStartPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, currentTitle);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service once per start with a START intent; the cache service is bound on
	 * every start to match the unbind in onStop. The receivers are then registered and the
	 * controls read from whatever state is known.
	 */
	@Override
    public void onStart() {
        super.onStart();
		playerType= PodcastPreferences.getPlayerType(this);
		if (!serviceBound &&!bindRequested) {
			bindRequested =true;
			Intent startIntent = new Intent("com.telsara.music.ladyzamar.audio.action.START", null, Audio622432.this, AudioService.class);
			startIntent.putExtra("com.telsara.music.ladyzamar.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		}
		bindService(new Intent("com.telsara.music.ladyzamar.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (stateReceiver==null) {
			IntentFilter stateFilter = new IntentFilter("com.telsara.music.ladyzamar.broadcast.STATE_CHANGED");

			stateFilter.addAction("com.telsara.music.ladyzamar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.telsara.music.ladyzamar.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.telsara.music.ladyzamar.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.telsara.music.ladyzamar.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, stateFilter);
			}
		}
		if (ringtoneReceiver==null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.telsara.music.ladyzamar.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.telsara.music.ladyzamar.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver==null) {
			IntentFilter playlistFilter = new IntentFilter("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateControls();
	}

	/**
	 * The list is saved only when the manager is neither loading nor expanding, so this save does
	 * not run while the manager is reading or rebuilding the same file.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio622432_PlaylistManager.isLoadingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before the services are unbound, since it works through their
		// fields.
		if (cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound=false;
			bindRequested=false;
		}
		unbindService(cacheConnection);

		if (stateReceiver !=null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver =null;
		}
		if (ringtoneReceiver !=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver =null;
		}

		if (playlistReceiver !=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver =null;
		}

		// The views are dropped; updateControls and setTrackTitle look them up again when they are
		// next needed.
		titleView=null;
		seekBar=null;

		hideRefreshMenu();
	}

	/**
	 * Expands the refresh item's action view as progress; when the menu does not exist yet, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressStartPending = pending;
	}

	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	/**
	 * Keeps the share item only when enabled, and the refresh item only when the playlist can be
	 * expanded, replaying any progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareActionProviderItem = menu.findItem(R.id.share);
			if (shareActionProviderItem!=null) {
				shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareActionProviderItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshMenu();
			}
		} else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem !=null) {
			SubMenu shuffleMenu =shuffleMenuItem.getSubMenu();
			if (shuffleMenu!=null) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				MenuItem newShuffleMenuItem = shuffleMenu.findItem(currentShuffleMode ==Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if (newShuffleMenuItem!=null) {
					newShuffleMenuItem.setChecked(true);
				}
			}

		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem!=null) {
			SubMenu repeatMenu =repeatMenuItem.getSubMenu();
			if (repeatMenu!=null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int repeatMenuItemId=R.id.repeat_mode_off;
				switch(currentRepeatMode) {
					case ONE_TRACK:{
						repeatMenuItemId=R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:{
						repeatMenuItemId=R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem newRepeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
				if (newRepeatMenuItem!=null) {
					newRepeatMenuItem.setChecked(true);
				}
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed=false;
		switch (item.getItemId()) {
			case R.id.stop:{
				if (audioService!=null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed=true;
				break;
			}
            // Scrolls the list to the playlist's current track, or shows a toast when it has none.
            case R.id.goto_current_track:{
                if (playlist!=null&&playlist.getCurrentIndex()!=-1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                }
                consumed=true;
                break;
            }
			// Saves the scroll position before rebuilding the list, so refreshAdapter can restore
			// it after the expansion.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				consumed = true;

				getEventKey();

				getActivityTitleForAnalytics();
				break;
			}
			// The share text prefers the service's current title and url, then the playlist's
			// current item, then the activity title.
			case R.id.share:{
				String text="";
				if (audioService!=null&&audioService.hasCurrentTrack()) {
					String currentText = audioService.getCurrentTitle();
					if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if (playlist!=null&&playlist.getCurrentIndex()!=-1){
					text=getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(sendIntent);
				consumed=true;
				break;
			}
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off: {
				if (playlist!=null) {
					Playlist.RepeatMode newRepeatMode = null;
					switch (item.getItemId()) {
						case R.id.repeat_mode_single: {
							newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						}
						case R.id.repeat_mode_all: {
							newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						}
						case R.id.repeat_mode_off: {
							newRepeatMode = Playlist.RepeatMode.OFF;
							break;
						}
					}
					setRepeatMode(newRepeatMode, null);

					consumed = true;
				}

				break;
			}
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:{

				Playlist.ShuffleMode newShuffleMode = null;

				switch(item.getItemId()){
					case R.id.shuffle_mode_on:{
						newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
						break;
					}
					case R.id.shuffle_mode_off:{
						newShuffleMode =Playlist.ShuffleMode.SEQUENTIAL;
						break;
					}
				}
				setShuffleMode(newShuffleMode, null);
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(item);

	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist. When turning shuffle
	 * on, the service list takes a copy of the activity's shuffle order if the sizes match or the
	 * service list is empty, so both follow one order; otherwise it reshuffles on its own. The
	 * mode is then stored under PLAYLIST_MODE and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		if (playlist!=null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode==Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist serviceList=null;
		if (audioService!=null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList!=null) {
			serviceList.shuffleMode = newShuffleMode;
			if (newShuffleMode==Playlist.ShuffleMode.SHUFFLE) {
				boolean copied=false;
				if (playlist!=null) {
					Playlist currentPlaylist = playlist;
					if (currentPlaylist!=null&&currentPlaylist.shuffleOrder!=null) {
						if (serviceList.items==null||serviceList.items.size()==0
								||currentPlaylist.shuffleOrder.size()==serviceList.items.size()) {
							serviceList.shuffleOrder =new ArrayList<>(currentPlaylist.shuffleOrder);
							copied=true;
						}
					}
				}
				if (!copied) {
					serviceList.reshuffle();

				}
			}
		}
		updateShuffleIndicator(newShuffleMode);

		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (message!=null&&message.length()>0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE is drawn in textColor and any other mode in tintColor, so the icon looks lit only
	 * while shuffle is on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service gets the mode first, then the activity's playlist; the mode is stored under
	 * REPEAT_MODE so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService!=null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist!=null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (message!=null&&message.length()>0) {
			showToast(message);
		}


	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in textColor as
	 * lit, and OFF in tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator !=null) {
            switch(newRepeatMode) {
                case OFF:{
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:{
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:{
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }

        }
	}

	/**
	 * The list position is saved on every pause, so it can be restored by refreshAdapter.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance=false;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Runs off the UI thread to bring the cache records in line with the files on storage and with
	 * playback. Pinned items whose file is gone lose the pin; DOWNLOADED items gain it when the
	 * file exists or drop to NONE; QUEUED items are requested when downloads are allowed; PLAYING
	 * or STREAMING records that are not the now-playing track become STOPPED; the now-playing
	 * track gets STREAMING, PLAYING or PAUSED. Without the audio service only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

		Audio622432 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean success) {
			// The adapter is refreshed only when some record changed and the task was not
			// cancelled.
			if (!isCancelled()&&success&&activity.trackList!=null) {
				RecyclerView.Adapter adapter=activity.trackList.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... voids) {
			boolean recordChanged = false;
			if (activity.playlist!=null&&activity.cacheService!=null) {

				String state = Environment.getExternalStorageState();
				// This flag is true for read-only mounts too, so it only tells whether cached
				// files can be present.
				boolean writable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

				if (activity.audioService!=null) {
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if (playing) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, playing is false, so every PLAYING
						// or STREAMING record becomes STOPPED and no record gets a new status.
						currentItem = AudioItem.emptyItem();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							boolean isNowPlaying = false;
							String urlForService = item.url;
							if (currentItem!=null&&item.url!=null&&currentItem.url!=null) {
								// Both urls are reduced with AudioItem.toKey and compared ignoring
								// case, so small url differences that the key drops still match.
								String key = AudioItem.toKey(item.url);
								String currentKey = AudioItem.toKey(currentItem.url);
								isNowPlaying = key.equalsIgnoreCase(currentKey);
							}

							CacheItem.CacheStatus newStatus=null;
							if (activity.cacheService.hasItem(urlForService)) {
								CacheItem cItem = activity.cacheService.getItem(urlForService);
								if (cItem.pinned) {
									if (!(writable && isCacheFilePresent(activity, cItem.filename))) {
										activity.cacheService.setItemFlag(urlForService, false);
										recordChanged =true;
									}

								} else {
									if(cItem.status== CacheItem.CacheStatus.DOWNLOADED) {
										if (writable && isCacheFilePresent(activity, cItem.filename)) {
											activity.cacheService.setItemFlag(urlForService, true);
										} else {
											activity.cacheService.setItemStatus(urlForService, CacheItem.CacheStatus.NONE);
										}
										recordChanged = true;
									}
								}

								CacheItem.CacheStatus status = cItem.status;
								// A QUEUED record is left queued when downloads are not allowed,
								// since it also fails the PLAYING and STREAMING check below.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.requestDownload(item.url);
									}
								} else {
									if ((status == CacheItem.CacheStatus.PLAYING||status == CacheItem.CacheStatus.STREAMING)
											&& (!playing || !isNowPlaying)) {
										activity.cacheService.setItemStatus(urlForService, CacheItem.CacheStatus.STOPPED);
										recordChanged = true;
									}
								}

							}

							if (playing&&isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								if (newStatus!=null) {
									activity.cacheService.setItemStatus(urlForService, newStatus);
									recordChanged =true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String urlForService = item.url;
							if (activity.cacheService.hasItem(urlForService)) {
								CacheItem cItem = activity.cacheService.getItem(urlForService);
								if (cItem.pinned) {
									if (!(writable && isCacheFilePresent(activity, cItem.filename))) {
										activity.cacheService.setItemFlag(urlForService, false);
										recordChanged =true;
									}

								} else {
									if(cItem.status== CacheItem.CacheStatus.DOWNLOADED) {
										if (writable && isCacheFilePresent(activity, cItem.filename)) {
											activity.cacheService.setItemFlag(urlForService, true);
										} else {
											activity.cacheService.setItemStatus(urlForService, CacheItem.CacheStatus.NONE);
										}
										recordChanged = true;
									}
								}

							}

						}
					}
				}
			}
			return recordChanged;
		}
	}

	/**
	 * Only expandable lists are refreshed here: a saved EXPANDED status expands again, SAVED
	 * reloads the file, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio622432_PlaylistManager.readStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status==PlaylistStatus.SAVED){
				loadPlaylist(Audio622432_PlaylistManager.PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

    /**
     * On connection the controls are refreshed and the lists are matched: a service with no
     * playlist or an empty one gets this activity's list, and a service already holding the same
     * list has its object adopted by the activity and the adapter, so both share one current index
     * and state. Any pending auto play then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService=(AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound=true;
			updateControls();

			Playlist playlist=null;

            if (audioService!= null&&isPlayingCurrentPlaylist()
                    &&audioService.getState ()== AudioService.PlaybackState.Paused) {
				startBlinker();
            }

			if (Audio622432.this.playlist!=null&& audioService !=null) {
                playlist = audioService.getPlaylist();
                // Auto play is switched off on the service, so handing over the list does not
                // start a track by itself.
                if (playlist==null||playlist.size()==0) {
                    audioService.setPlaylist(Audio622432.this.playlist);
                    audioService.trackIndex =0;
					audioService.setAutoPlay(false);
                } else {
					if (Audio622432.this.playlist.isSameAs(playlist)) {
						Audio622432.this.playlist = playlist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter!=null) {
							adapter.setPlaylist(playlist);
						}
					}
                }
				if (autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayPending=false;
				} else  if (autoPlayPending) {
					playTrack(0);
					autoPlayPending=false;
				}
            }
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound=false;
        }
    };

	/**
	 * True only when the service exists and holds the same list as this activity, by isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The intent carries only the file name, so the list is handed to the manager through its
	 * static slot before the service starts.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.SAVE", null, this, Audio622432_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.FILENAME", "Audio622432_playlist.json");

		Audio622432_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved copy
	 * older than maxAge is treated by the manager according to that limit.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistManagerIntent = new Intent("com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.LOAD", null, this, Audio622432_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.FILENAME", "Audio622432_playlist.json");
		playlistManagerIntent.putExtra("com.telsara.music.ladyzamar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(playlistManagerIntent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks up the seek bar on every call and enables it only while the service plays this list,
	 * setting the maximum to the duration, showing position and total time and starting the
	 * progress loop during playback. Otherwise the bar, the times, the buttons and the title are
	 * reset to the no-track state.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null) {
			if (audioService!=null&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service title replaces the shown title only when there is no view yet,
					// no title, or only the no_track text.
					if (titleView==null||currentTitle==null||currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeString;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString=TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					int totalTime=audioService.getDuration();
					timeString="0:00";
					if (totalTime!=-1) {
						timeString=TimeFormat.format(totalTime);
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the programmatic setProgress calls from
						// progressRunnable do not send the service back to an older position.
						if (fromUser&& audioService !=null) {
							if ( isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The pause button shows only while this list is playing, and the play button otherwise, so
	 * exactly one of them is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean state) {
		state=state&&isPlayingCurrentPlaylist();

		if (playButton ==null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton !=null) {
			playButton.setVisibility(state?View.GONE:View.VISIBLE);
		}
		if (pauseButton ==null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton !=null) {
			pauseButton.setVisibility(state?View.VISIBLE:View.GONE);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView==null) {
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView!=null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView==null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView!=null) {
			currentTimeView.setText(timeString);

		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_CATEGORY;
	}

	/**
	 * Gives "audio_event", the lower-cased category plus "_event".
	 */
	private static String getEventKey() {
		return EVENT_CATEGORY.toLowerCase()+"_event";
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels any running lookup and drops the item and service references before the activity
	 * goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		pendingItem=null;
		audioService=null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v!=null) {
			switch(v.getId()) {
				// Hands this list to the service and plays from the playlist's current index, or 0
				// when there is no playlist.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
                        audioService.trackIndex =0;
						Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio622432.this, audioService.getClass()) ;
						startIntent.putExtra("com.telsara.music.ladyzamar.extra.TRACK_INDEX", (playlist!=null)?playlist.getCurrentIndex():0);
						startIntent.putExtra("com.telsara.music.ladyzamar.extra.PLAYER_TYPE", 0);
						startService(startIntent);

						getEventKey();

						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService!=null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// When the service plays this list it moves to the previous track; otherwise only
				// the list's cursor moves and the rows are redrawn, without starting playback.
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if(playlist!=null){
						playlist.previousTrack();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if(playlist!=null){
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				}
				// Each tap moves the repeat mode one step: OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The stored preference wins; the playlist, service and OFF fallbacks are used only when
	 * getPrefs returns null, because getString already defaults to OFF. A stored name that is not
	 * a constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode==null) {
			if (playlist!=null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService!=null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: preferences first, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode==null) {
			if (playlist!=null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService!=null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName=prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * The modes live in a preferences file with a fixed name, unlike the list position, which
	 * getPreferences stores in a file named after this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.telsara.music.ladyzamar.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Sets the list's current index and plays only when the adapter has an item at that index and
	 * the service exists. The list is handed to the service with auto play off, PLAY is sent with
	 * the index, and the service is bound if it is not bound yet, otherwise the controls are
	 * refreshed.
	 */
	private void playTrack(final int index) {
		if (playlist!=null){
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter=(PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter!=null) {
			item=adapter.getItem(index);
		}

		if (item!=null&& audioService !=null) {
			audioService.setPlaylist(playlist);
            audioService.trackIndex=0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio622432.this, audioService.getClass());
			startIntent.putExtra("com.telsara.music.ladyzamar.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			titleView=null;
			if (!serviceBound) {
				bindRequested=true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			} else {
				updateControls();
			}
		}
	}

	/**
	 * Reads the row index written by saveListPosition, or 0 when none was saved.
	 */
	private void restoreListPosition() {
		// Restore the saved scroll position of the track list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex",0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, together with the list's
	 * playback state name and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist!=null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when the cache is unbound or the name is null or empty; otherwise checks whether the
	 * file exists at the path the cache service gives for that name.
	 */
	private static boolean isCacheFilePresent(Audio622432 activity, String filename) {
		return activity.cacheService != null && filename != null && filename.length() > 0
				&& new File(activity.cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Resets the bar and the time text to zero, looking up the bar first if onStop has dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Acts only when the time view exists, and leaves it visible after stopping the blinker so it
	 * is not stuck hidden.
	 */
	private void stopBlinking() {
		if (blinker!=null&&currentTimeView!=null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag keeps a second call from posting the runnable again while one blink cycle
	 * is already scheduled.
	 */
	private void startBlinker() {
		if (blinker!=null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
