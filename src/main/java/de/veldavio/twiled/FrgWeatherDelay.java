/*
 * Shows and edits one weather-delay number per light channel, stored in
 * TWILED.expertWeather.WeatherDelay.Index. Each row is a name label, a number text view and a
 * slider. onCreateView looks up the twelve rows by id and hides the ones beyond COUNT_CHANNELS.
 * onResume calls display(), which applies the enabled state, the channel names and colours, and
 * then the stored values. The user can drag a slider or tap the number to type a value in a
 * Dialog. Either way the value is written into the shared array and sent through
 * mComm.setExpertWeather().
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
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class FrgWeatherDelay extends Fragment
{
    //region -- Member --

    private final static boolean D = false;

    private final static String TAG = "BlueTWILED 2x4.WD";

    /**
     * Twelve entries per array match the ids numbered 0 to 11 in the layout, indexed by channel;
     * entries stay null until onCreateView fills them.
     */
    private TextView tWeatherDelay[] = new TextView[12];
    private TextView tNameWeatherDelay[] = new TextView[12];
    private SeekBar sWeatherDelay[] = new SeekBar[12];

    /**
     * Both edit listeners send through this, so setComm must have been called before the user can
     * change a value.
     */
    private Comm mComm;

    /**
     * Starts false, so every row is disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    //endregion

    //region -- Activity events --

    public FrgWeatherDelay()
    {
    }

    public void setComm(Comm comm)
    {
        mComm = comm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.weatherdelay, container, false);
        for(int i = 0; i < tWeatherDelay.length; i++)
        {
            String id = "tWeatherDelay" + Integer.toString(i);
            // Ids are looked up by name at run time, so the layout must hold all twelve ids of
            // each kind; a missing one leaves a null entry that fails at the listener line below.
            tWeatherDelay[i] = rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
            id = "sWeatherDelay" + Integer.toString(i);
            sWeatherDelay[i] = rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));
            id = "tNameWeatherDelay" + Integer.toString(i);
            tNameWeatherDelay[i] = rootView.findViewById(rootView.getResources().getIdentifier(id, "id", getActivity().getPackageName()));

            // Each listener keeps its own channel index, so one class serves every row.
            tWeatherDelay[i].setOnClickListener(new OnClickTextWeatherDelay(i));
            sWeatherDelay[i].setOnSeekBarChangeListener(new OnChangeSeekBar(i));
        }

        //region Architektur
        /*
        hide all weatherdelays > 12
        */
        //endregion

        for(int i = BuildConfig.COUNT_CHANNELS; i < tNameWeatherDelay.length; i++)
        {
            // Hidden rows still exist, so loops over whole arrays, such as setEnabled, still reach
            // them; with COUNT_CHANNELS 8, rows 8 to 11 are hidden.
            tNameWeatherDelay[i].setVisibility(View.GONE);
            tWeatherDelay[i].setVisibility(View.GONE);
            sWeatherDelay[i].setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on every resume, so state set while the fragment had no views, such as an
        // earlier setEnabled call, is applied now.
        display();
    }

    //endregion

    //region -- public --

    /**************************************************************************************************************************************************************************************************
    Funktion:   display
    Aufgabe:    display all
    Parameter:  -
    Seiteneffekte:  -
    Returnwert: -
    **************************************************************************************************************************************************************************************************/
    public void display()
    {
        setEnabled();
        displayConfig();
        displayExpertWeather();
    }

    /**************************************************************************************************************************************************************************************************
    Funktion:   setEnabled
    Aufgabe:    set enable
    Parameter:  enable: bool
    Seiteneffekte:  -
    Returnwert: -
    **************************************************************************************************************************************************************************************************/
    public void setEnabled(boolean e)
    {
        // Only a change triggers a redraw; the new state is kept even when no views are attached,
        // and display() applies it later.
        if(enabled != e)
        {
            enabled = e;
            setEnabled();
        }
    }

    /**************************************************************************************************************************************************************************************************
    Funktion:   displayExpertWeather
    Aufgabe:    display expertweather
    Parameter:  -
    Seiteneffekte:  -
    Returnwert: -
    **************************************************************************************************************************************************************************************************/
    public void displayExpertWeather()
    {
        // Before onCreateView or after removal the views are missing, so nothing is drawn;
        // onResume draws again.
        if(!isAdded() || isDetached() || isRemoving())
            return;

        for(int i = 0; i < BuildConfig.COUNT_CHANNELS; i++)
        {
            try
            {
                int nIndex = TWILED.expertWeather.WeatherDelay.Index[i];
                tWeatherDelay[i].setText(String.format(Locale.getDefault(), "%d", nIndex));
                // A progress set from code reports fromUser as false, so OnChangeSeekBar neither
                // stores nor sends it; the bar clamps to its range while the text shows the stored
                // number.
                sWeatherDelay[i].setProgress(nIndex);
            }
            catch (Exception ex)
            {
                // One failure ends the loop, so later channels keep their old display.
                Log.e(TAG, "displayExpertWeather failed", ex);
                return;
            }
        }
    }

    /**************************************************************************************************************************************************************************************************
    Funktion:   displayConfig
    Aufgabe:    display config
    Parameter:  -
    Seiteneffekte:  -
    Returnwert: -
    **************************************************************************************************************************************************************************************************/
    public void displayConfig()
    {
        if(!isAdded() || isDetached() || isRemoving())
            return;

        for(int i = 0; i < BuildConfig.COUNT_CHANNELS; i++)
        {
            try
            {
                String strChannel = tConfig.getLetterChannel(i);
                // The same colour index picks the name here and the tint below; an index outside
                // name_color throws and ends the loop for the remaining channels.
                String strColor = getResources().getStringArray(R.array.name_color)[TWILED.config.ColorName.Index[i]];
                String s = strChannel + ": " + strColor;

                tNameWeatherDelay[i].setText(s);
                sWeatherDelay[i].getProgressDrawable().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]], PorterDuff.Mode.SRC_IN);
                // SeekBar.getThumb exists only from API 16, so older devices tint just the track.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    sWeatherDelay[i].getThumb().setColorFilter(tConfig.Color[TWILED.config.ColorName.Index[i]], PorterDuff.Mode.SRC_IN);
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "displayConfig failed", ex);
                return;
            }
        }
    }

    //endregion

    //region -- private --

    /**************************************************************************************************************************************************************************************************
    Funktion:   setEnabled
    Aufgabe:    set enable
    Parameter:  -
    Seiteneffekte:  -
    Returnwert: -
    **************************************************************************************************************************************************************************************************/
    private void setEnabled()
    {
        if(!isAdded() || isDetached() || isRemoving())
            return;

        // Covers all twelve rows, hidden ones included.
        for(TextView t : tWeatherDelay)
            t.setEnabled(enabled);

        for(SeekBar s : sWeatherDelay)
            s.setEnabled(enabled);
    }

    //endregion

    //region -- Events --

    private class OnClickTextWeatherDelay implements View.OnClickListener
    {
        int channel;

        OnClickTextWeatherDelay(int i)
        {
            channel = i;
        }

        @Override
        public void onClick(View v)
        {
            // The callback gets the channel, so the typed value lands in the row that was tapped.
            Dialog dlg = new Dialog(v, getActivity(), new CallbackWeatherDelay(channel));

            String strChannel = tConfig.getLetterChannel(channel);
            // A colour index that has no name leaves the name empty.
            String[] strColors = getResources().getStringArray(R.array.name_color);
            int nColor = TWILED.config.ColorName.Index[channel];
            String strColor = (nColor >= 0 && nColor < strColors.length) ? strColors[nColor] : "";
            String strDlg = strChannel + ": " + strColor;

            // The prompt is the weatherdelay_dlg string with the channel letter and colour name
            // filled in; the number input type limits the keyboard to digits.
            dlg.showEditText(getString(R.string.weatherdelay_title), String.format(getString(R.string.weatherdelay_dlg), strDlg), InputType.TYPE_CLASS_NUMBER);
        }
    }

    private class CallbackWeatherDelay implements Dialog.Callback
    {
        int channel;

        CallbackWeatherDelay(int i)
        {
            channel = i;
        }

        @Override
        public void onPositive(View v, String result)
        {
            try
            {
                // Empty or non-numeric input throws here: nothing is stored or sent, and the field
                // shows the stored delay again. The typed number is stored as entered, and only
                // the slider clamps it for display.
                int nDelay = Integer.parseInt(result);                                              // set weather delay

                TWILED.expertWeather.WeatherDelay.Index[channel] = nDelay;
                // Moves the slider without a second send, because progress set from code is
                // ignored by OnChangeSeekBar.
                sWeatherDelay[channel].setProgress(nDelay);

                // Runs after the store, so the value sent is the new one.
                mComm.setExpertWeather();
            }
            catch (Exception ex)
            {
                // Redraws the text and slider from the stored values, dropping the rejected input.
                displayExpertWeather();
            }
        }
    }

    private class OnChangeSeekBar implements SeekBar.OnSeekBarChangeListener
    {
        int channel;

        OnChangeSeekBar(int i)
        {
            channel = i;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only drags store and send; setProgress from code passes false here.
            if(fromUser)
            {
                TWILED.expertWeather.WeatherDelay.Index[channel] = progress;
                tWeatherDelay[channel].setText(String.format(Locale.getDefault(), "%d", progress));

                // Runs on every progress step during a drag, not only when the touch ends, so one
                // drag can send many updates.
                mComm.setExpertWeather();
            }
        }

        /**
         * Start and end of a touch need nothing, since every step is already sent.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar){}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar){}
    }

    //endregion
}
