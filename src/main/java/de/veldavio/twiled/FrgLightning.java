/*
 * Shows and edits one lightning mask number per colour channel, each labelled with the channel
 * letter and colour name. onResume runs display, which refreshes enable states, labels from
 * TWILED.config and values from TWILED.expertWeather. Tapping a value opens an edit dialog. Its
 * callback writes the number into TWILED.expertWeather.LightningMask and sends it through the Comm
 * given to setComm.
 */
package de.veldavio.twiled;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class FrgLightning extends Fragment {
	private static final String TAG = "BlueTWILED 2x4.ExW";
	private static final boolean D = false;

    /**
     * Twelve slots are created, but only the first BuildConfig.COUNT_CHANNELS are shown and
     * filled.
     */
    private TextView tNameLightningMask[] = new TextView[12];
    private TextView tLightningMask[] = new TextView[12];
	private boolean enabled;
	private Comm mComm;

	public void setComm(Comm mComm) {
		this.mComm = mComm;
	}

	public FrgLightning() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int i;
		View rootView = inflater.inflate(R.layout.lightning, container, false);

        // Views are found by composed names, tLightningMask0 to tLightningMask11 plus the matching
        // name fields. The layout therefore needs an id for each of the twelve slots, or
        // setOnClickListener fails on a missing view.
        for (i = 0; i < tLightningMask.length; i++) {
            String id1 = "tLightningMask" + Integer.toString(i);
            tLightningMask[i] = rootView.findViewById(rootView.getResources().getIdentifier(id1, "id", getActivity().getPackageName()));
            String id2 = "tNameLightningMask" + Integer.toString(i);
            tNameLightningMask[i] = rootView.findViewById(rootView.getResources().getIdentifier(id2, "id", getActivity().getPackageName()));
            tLightningMask[i].setOnClickListener(new OnClickTextLightningMask(i));
        }

        // If COUNT_CHANNELS is 8, for example, slots 8 to 11 are hidden. setEnabled still walks
        // all twelve.
        for (i = BuildConfig.COUNT_CHANNELS; i < tNameLightningMask.length; i++) {
            tNameLightningMask[i].setVisibility(View.GONE);
            tLightningMask[i].setVisibility(View.GONE);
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

	/**
	 * The enable states are recomputed only when the flag actually changes.
	 */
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

        for (TextView tv: tLightningMask) {
            tv.setEnabled(enabled);
        }
	}

	public void displayExpertWeather() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

		// One try covers the whole loop, so an exception on one channel leaves the later channels
		// un-updated.
		try {
			for (int channel = 0; channel < BuildConfig.COUNT_CHANNELS; channel++) {
				tLightningMask[channel].setText(String.format(Locale.getDefault(), "%d", TWILED.expertWeather.LightningMask.Index[channel]));
			}
		} catch (Exception ex) {
			Log.e(TAG, "displayExpertWeather failed", ex);
		}
	}

	public void displayConfig() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        try {
            for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
                String sChannel = tConfig.getLetterChannel(i);
                // The colour index picks a name from R.array.name_color. An index outside that
                // array throws, the error is logged, and the later labels stay unchanged.
                String sColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
                String s = sChannel + ": " + sColor;

                tNameLightningMask[i].setText(s);
            }
        } catch (Exception ex) {
            Log.e(TAG, "displayConfig failed", ex);
        }
	}

	private class OnClickTextLightningMask implements OnClickListener {
		int			channel;

		OnClickTextLightningMask(int channel) {
			super();

			this.channel = channel;
		}

		@Override
		public void onClick(View v) {
			// Each click builds a fresh dialog whose callback carries this slot's channel, so the
			// result is written to that channel only.
			Dialog dlg = new Dialog(v, getActivity(), new CallbackLightningMask(channel));
			String letterChannel = tConfig.getLetterChannel(channel);
			// A colour index that has no name leaves the name empty.
			String[] namesColor = getResources().getStringArray(R.array.name_color);
			int color = TWILED.config.ColorName.Index[channel];
			String nameColor = (color >= 0 && color < namesColor.length) ? namesColor[color] : "";
			String s = letterChannel + ": " + nameColor;

			// TYPE_CLASS_NUMBER without flags allows unsigned digits only.
			dlg.showEditText(getString(R.string.lightningmask_title),
							 String.format(getString(R.string.lightningmask_dlg), s),
							 InputType.TYPE_CLASS_NUMBER);
		}

	}

	private class CallbackLightningMask implements Dialog.Callback {
		int			channel;

		CallbackLightningMask(int channel) {
			super();

			this.channel = channel;
		}

		@Override
		public void onPositive(View v, String result) {
			try {
				// Only plain integers are accepted. Anything Integer.parseInt rejects is dropped
				// without changing the mask or sending, and the field shows the mask again.
				TWILED.expertWeather.LightningMask.Index[channel] = Integer.parseInt(result);
                mComm.setExpertWeather();
			} catch (Exception ex) {
				displayExpertWeather();
			}
		}

	}

}
