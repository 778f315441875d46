/*
 * Shows and edits a moonlight level for each colour channel, both as percentage text and as a seek
 * bar holding the raw value. onResume runs display, which refreshes enable states, labels and bar
 * colours from TWILED.config, and levels from TWILED.expertWeather.MoonColor16. The text dialog
 * and the seek bar both write the raw value into that shared array and send it through the Comm
 * given to setComm. Each path also updates the other control, so the two stay in step.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class FrgMoon extends Fragment {
	private static final String TAG = "BlueTWILED 2x4.ExM";
	private static final boolean D = false;

    private TextView tNameMoon[] = new TextView[12];
    private TextView tMoon[] = new TextView[12];
    /**
     * The seek bars carry the raw level; only the text fields show it as a percentage.
     */
    private SeekBar sMoon[] = new SeekBar[12];
	private boolean enabled;
	private Comm mComm;

	public void setComm(Comm mComm) {
		this.mComm = mComm;
	}

	public FrgMoon() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int i;
		View rootView = inflater.inflate(R.layout.moon, container, false);

        // Views are found by composed names (tMoon, sMoon and tNameMoon, each followed by 0 to
        // 11), so the layout needs all thirty-six ids.
        for (i = 0; i < tMoon.length; i++) {
            String id1 = "tMoon" + Integer.toString(i);
            tMoon[i] = rootView.findViewById(rootView.getResources().getIdentifier(id1, "id", getActivity().getPackageName()));
            String id1s = "sMoon" + Integer.toString(i);
            sMoon[i] = rootView.findViewById(rootView.getResources().getIdentifier(id1s, "id", getActivity().getPackageName()));
            String id2 = "tNameMoon" + Integer.toString(i);
            tNameMoon[i] = rootView.findViewById(rootView.getResources().getIdentifier(id2, "id", getActivity().getPackageName()));
            tMoon[i].setOnClickListener(new OnClickTextMoon(i));
            // Each bar's listener is bound to its channel index, which is used to write the shared
            // array.
            sMoon[i].setOnSeekBarChangeListener(new OnChangeSeekBar(i));
        }

        for (i = BuildConfig.COUNT_CHANNELS; i < tNameMoon.length; i++) {
            tNameMoon[i].setVisibility(View.GONE);
            tMoon[i].setVisibility(View.GONE);
            sMoon[i].setVisibility(View.GONE);
        }

		return rootView;
	}

	@Override
	public void onResume() {
        super.onResume();

        display();
	}

	public void display() {
        setEnabled();
        displayConfig();
		displayExpertWeather();
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			setEnabled();
		}
	}

	private void setEnabled() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        for (TextView tv: tMoon) {
            tv.setEnabled(enabled);
        }

        // The bars are disabled together with the text fields, so no edit path stays open while
        // the flag is false.
        for (SeekBar sb: sMoon) {
            sb.setEnabled(enabled);
        }
	}

	public void displayExpertWeather() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        // Each channel has its own try, so one failing channel does not stop the others.
        for (int channel = 0; channel < BuildConfig.COUNT_CHANNELS; channel++) {
            try {
                int val = TWILED.expertWeather.MoonColor16.Index[channel];

                // The text shows a percentage of MAX_COLOR with two decimals; a raw value of half
                // of MAX_COLOR shows as 50.00.
                tMoon[channel].setText(String.format(Locale.getDefault(), "%.02f", val * 100.0 / BuildConfig.MAX_COLOR));
                // A progress change made in code reports fromUser false, so OnChangeSeekBar does
                // not send it back.
                sMoon[channel].setProgress(val);
            } catch (Exception ex) {
                Log.e(TAG, "displayExpertWeather failed", ex);
            }
        }
	}

	public void displayConfig() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
            try {
                if (tNameMoon == null) {
                    break;
                }

                String sChannel = tConfig.getLetterChannel(i);
                String sColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
                String s = sChannel + ": " + sColor;

                tNameMoon[i].setText(s);
                // The bar's track is tinted with the colour that belongs to the channel's colour
                // index.
                sMoon[i].getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]], PorterDuff.Mode.SRC_IN);
                // getThumb exists only from API 16, so on older systems the thumb stays untinted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sMoon[i].getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]], PorterDuff.Mode.SRC_IN);
                }
            } catch (Exception ex) {
                Log.e(TAG, "displayConfig failed", ex);
            }
        }
	}

	private class OnClickTextMoon implements OnClickListener {
		int			channel;

		OnClickTextMoon(int channel) {
			super();

			this.channel = channel;
		}

		@Override
		public void onClick(View v) {
			Dialog dlg = new Dialog(v, getActivity(), new CallbackMoon(channel));
			String letterChannel = tConfig.getLetterChannel(channel);
			// A colour index that has no name leaves the name empty.
			String[] namesColor = getResources().getStringArray(R.array.name_color);
			int color = TWILED.config.ColorName.Index[channel];
			String nameColor = (color >= 0 && color < namesColor.length) ? namesColor[color] : "";
			String s = letterChannel + ": " + nameColor;

			dlg.showEditText(getResources().getString(R.string.moon_title),
							 String.format(getResources().getString(R.string.moon_dlg), s),
							 InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

	}

	private class CallbackMoon implements Dialog.Callback {
		int			channel;

		CallbackMoon(int channel) {
			super();

			this.channel = channel;
		}

		@Override
		public void onPositive(View v, String result) {
			try {
                // Converts a percentage back to the raw value: 50 gives round(50 * 4096 / 100) =
                // 2048, and 100 gives 4096. Unparsable input is ignored, nothing is sent and the
                // field shows the stored level again.
                int val = Math.round(Float.parseFloat(result) * BuildConfig.MAX_COLOR / 100.0f);

                TWILED.expertWeather.MoonColor16.Index[channel] = val;
                // Updating the bar from code is not a user change, so the seek bar listener sends
                // nothing and setExpertWeather runs only once.
                sMoon[channel].setProgress(val);
                mComm.setExpertWeather();
			} catch (Exception ex) {
				displayExpertWeather();
			}
		}

	}

    /**
     * A send happens on every progress step during a drag, not only on release, because the
     * tracking callbacks are empty.
     */
    private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener {
        int			channel;

        OnChangeSeekBar(int channel) {
            super();

            this.channel = channel;
        }

        @Override
        public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
            // The fromUser filter ignores progress set by displayExpertWeather and CallbackMoon,
            // so those updates are not echoed back.
            if (fromUser) {
                TWILED.expertWeather.MoonColor16.Index[channel] = progress;
                // Same two-decimal percentage format as displayExpertWeather, so both paths show
                // the same text for the same raw value.
                tMoon[channel].setText(String.format(Locale.getDefault(), "%.02f", progress * 100.0 / BuildConfig.MAX_COLOR));
                mComm.setExpertWeather();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar v) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar v) {
        }

    }

}
