/*
 * Shows and edits the JMP pin mode and the cooling and heating temperature limits, using the
 * shared TWILED.expert and TWILED.info state. onResume runs display, which refreshes enable states
 * and values. displayInfo and displayExpert can also be called on their own when new data arrives.
 * User choices write TWILED.expert directly and then ask the Comm given to setComm to send it with
 * setExpert, so setComm must run before the user can interact. The radio group's tag holds the id
 * last checked, which keeps refreshes from being sent back.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

public class FrgJMPPin extends Fragment {
	private static final String TAG = "BlueTWILED 2x4.JMP";
	private static final boolean D = false;

	private TextView tTempCoolLow, tTempCoolHigh;
    private TextView tTempHeatLow, tTempHeatHigh;
	private RadioGroup rbtJMP;
	private RadioButton rbtJMPIRLearn, rbtJMPCloud, rbtJMPStorm, rbtJMPCooler;
    private RadioButton rbtJMPHeater, rbtJMPLightning, rbtJMPTimer;
    private RadioButton rbtJMPServo, rbtJMPPWM;
	/**
	 * Master enable flag, set from outside through setEnabled(boolean). It starts false, so every
	 * control stays disabled until it is set true.
	 */
	private boolean enabled;
	/**
	 * Receives the setExpert calls made by the listeners. It stays null until setComm runs.
	 */
	private Comm mComm;

	public void setComm(Comm mComm) {
		this.mComm = mComm;
	}

	public FrgJMPPin() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.jmppin, container, false);

		tTempCoolLow = rootView.findViewById(R.id.tTempCoolLow);
		tTempCoolHigh = rootView.findViewById(R.id.tTempCoolHigh);
        tTempHeatLow = rootView.findViewById(R.id.tTempHeatLow);
        tTempHeatHigh = rootView.findViewById(R.id.tTempHeatHigh);

		rbtJMP = rootView.findViewById(R.id.rbtJMP);
		rbtJMPIRLearn = rootView.findViewById(R.id.rbtJMPIRLearn);
		rbtJMPCloud = rootView.findViewById(R.id.rbtJMPCloud);
		rbtJMPStorm = rootView.findViewById(R.id.rbtJMPStorm);
		rbtJMPCooler = rootView.findViewById(R.id.rbtJMPCooler);
        rbtJMPHeater = rootView.findViewById(R.id.rbtJMPHeater);
        rbtJMPLightning = rootView.findViewById(R.id.rbtJMPLightning);
        rbtJMPTimer = rootView.findViewById(R.id.rbtJMPTimer);
        rbtJMPServo = rootView.findViewById(R.id.rbtJMPServo);
        rbtJMPPWM = rootView.findViewById(R.id.rbtJMPPWM);

		// OnClickText tells the four fields apart by the clicked view's id, so one class serves
		// all of them.
		tTempCoolLow.setOnClickListener(new OnClickText());
		tTempCoolHigh.setOnClickListener(new OnClickText());
        tTempHeatLow.setOnClickListener(new OnClickText());
        tTempHeatHigh.setOnClickListener(new OnClickText());

		// A single listener for the whole group compares each new id with the group's tag to
		// decide whether to send.
		rbtJMP.setOnCheckedChangeListener(new OnChangeRadioButton());

        // Without the Servo build flag the Servo and PWM choices are hidden, but setEnabled still
        // enables or disables them.
        if (!BuildConfig.Servo) {
            rbtJMPServo.setVisibility(View.GONE);
            rbtJMPPWM.setVisibility(View.GONE);
        }

		return rootView;
	}

	@Override
	public void onResume() {
        super.onResume();

        // Refreshing on every resume makes the controls match the current TWILED state each time
        // the fragment comes back.
        display();
	}

	public void display() {
        setEnabled();
        displayInfo();
		displayExpert();
	}

	/**
	 * Only a real change of the flag triggers a refresh. Setting the same value again does
	 * nothing.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			setEnabled();
		}
	}

	/**
	 * Derives each control's enable state from the master flag and the current data. The four
	 * temperature fields need TWILED.info.TempWater other than MEASURE_NONE and the matching mode:
	 * cooling limits only in JMP_COOLER, heating limits only in JMP_HEATER. The Cooler and Heater
	 * choices need only TempWater. All other choices follow the flag alone. For example, with the
	 * flag true, TempWater present and mode JMP_HEATER, the heat fields are enabled and the cool
	 * fields are not.
	 */
	private void setEnabled() {
        // Returns early while the fragment is not added, is detached or is being removed, so calls
        // from outside the lifecycle leave its views alone.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        tTempCoolLow.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_COOLER);
        tTempCoolHigh.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_COOLER);
        tTempHeatLow.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_HEATER);
        tTempHeatHigh.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE && TWILED.expert.JMPMode == tExpert.JMP_HEATER);

        rbtJMPIRLearn.setEnabled(enabled);
        rbtJMPCloud.setEnabled(enabled);
        rbtJMPStorm.setEnabled(enabled);
		rbtJMPCooler.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
        rbtJMPHeater.setEnabled(enabled && TWILED.info.TempWater != tInfo.MEASURE_NONE);
        rbtJMPLightning.setEnabled(enabled);
        rbtJMPTimer.setEnabled(enabled);
        rbtJMPServo.setEnabled(enabled);
        rbtJMPPWM.setEnabled(enabled);
	}

	/**
	 * Here only the enable states depend on TWILED.info, so new info just recomputes them.
	 */
	public void displayInfo() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

		setEnabled();
	}

	public void displayExpert() {
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

		try {
            // TWILED.config formats the temperatures for display, and the same config parses them
            // back in Callback.
            tTempCoolLow.setText(TWILED.config.formatTemperature(TWILED.expert.TempCoolLow));
            tTempCoolHigh.setText(TWILED.config.formatTemperature(TWILED.expert.TempCoolHigh));
            tTempHeatLow.setText(TWILED.config.formatTemperature(TWILED.expert.TempHeatLow));
            tTempHeatHigh.setText(TWILED.config.formatTemperature(TWILED.expert.TempHeatHigh));

			// The tag is set before the button is checked. OnChangeRadioButton then sees the new
			// id equal to the tag and sends nothing; without this order every refresh would send
			// setExpert back. A mode with no matching case leaves the checked button and the tag
			// unchanged.
			switch (TWILED.expert.JMPMode) {
				case tExpert.JMP_IRLEARN:
					rbtJMP.setTag(R.id.rbtJMPIRLearn);
					rbtJMPIRLearn.setChecked(true);
					break;
				case tExpert.JMP_CLOUD: // Wolken
					rbtJMP.setTag(R.id.rbtJMPCloud);
					rbtJMPCloud.setChecked(true);
					break;
				case tExpert.JMP_STORM: // Gewitter
					rbtJMP.setTag(R.id.rbtJMPStorm);
					rbtJMPStorm.setChecked(true);
					break;
				case tExpert.JMP_COOLER: // Kühlung
					rbtJMP.setTag(R.id.rbtJMPCooler);
					rbtJMPCooler.setChecked(true);
					break;
                case tExpert.JMP_HEATER: // Heizung
                    rbtJMP.setTag(R.id.rbtJMPHeater);
                    rbtJMPHeater.setChecked(true);
					break;
                case tExpert.JMP_LIGHTNING: // Lightning
                    rbtJMP.setTag(R.id.rbtJMPLightning);
                    rbtJMPLightning.setChecked(true);
                    break;
                case tExpert.JMP_TIMER: // Timer
                    rbtJMP.setTag(R.id.rbtJMPTimer);
                    rbtJMPTimer.setChecked(true);
                    break;
                case tExpert.JMP_SERVO: // Servo
                    rbtJMP.setTag(R.id.rbtJMPServo);
                    rbtJMPServo.setChecked(true);
                    break;
                case tExpert.JMP_PWM: // PWM
                    rbtJMP.setTag(R.id.rbtJMPPWM);
                    rbtJMPPWM.setChecked(true);
                    break;
			}
		} catch (Exception ex) {
			Log.e(TAG, "displayExpert failed", ex);
		}
	}

	/**
	 * Turns a choice made by the user into a new JMPMode and sends it. Changes whose id equals the
	 * tag, such as those made by displayExpert, are ignored.
	 */
	private class OnChangeRadioButton implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int oldCheckedId;

			// If no tag exists yet, the first checked id is taken as the current one, so that
			// change is stored without sending.
			if (group.getTag() == null) {
				group.setTag(checkedId);
			}

			// The tag holds a boxed resource id, and the cast unboxes it for the comparison.
			oldCheckedId = (int) group.getTag();

			if (checkedId != oldCheckedId) {
				// The tag is updated before sending, so a repeated event for the same id sends
				// nothing.
				group.setTag(checkedId);

				switch (checkedId) {
					case R.id.rbtJMPIRLearn:
						TWILED.expert.JMPMode = tExpert.JMP_IRLEARN;
						mComm.setExpert();
						break;
					case R.id.rbtJMPCloud: // Wolken
						TWILED.expert.JMPMode = tExpert.JMP_CLOUD;
						mComm.setExpert();
						break;
					case R.id.rbtJMPStorm: // Gewitter
						TWILED.expert.JMPMode = tExpert.JMP_STORM;
						mComm.setExpert();
						break;
					case R.id.rbtJMPCooler: // Kühlung
						TWILED.expert.JMPMode = tExpert.JMP_COOLER;
						mComm.setExpert();
						break;
                    case R.id.rbtJMPHeater: // Heizung
                        TWILED.expert.JMPMode = tExpert.JMP_HEATER;
                        mComm.setExpert();
                        break;
                    case R.id.rbtJMPLightning: // Lightning
                        TWILED.expert.JMPMode = tExpert.JMP_LIGHTNING;
                        mComm.setExpert();
                        break;
                    case R.id.rbtJMPTimer: // Timer
                        TWILED.expert.JMPMode = tExpert.JMP_TIMER;
                        mComm.setExpert();
                        break;
                    case R.id.rbtJMPServo: // Servo
                        TWILED.expert.JMPMode = tExpert.JMP_SERVO;
                        mComm.setExpert();
                        break;
                    case R.id.rbtJMPPWM: // PWM
                        TWILED.expert.JMPMode = tExpert.JMP_PWM;
                        mComm.setExpert();
                        break;
				}
			}
		}

	}

	/**
	 * Opens an edit dialog for the clicked temperature field. The clicked view is passed to
	 * Dialog, and Callback switches on the id of the view it gets back.
	 */
	private class OnClickText implements OnClickListener {

		@Override
		public void onClick(View v) {
			Dialog dlg = new Dialog(v, getActivity(), new Callback());

			switch (v.getId()) {
				case R.id.tTempCoolLow:
					// The signed decimal input type accepts negative and fractional temperatures.
					dlg.showEditText(getString(R.string.expert_templow),
									 getString(R.string.jmppin_tempcoollow_dlg),
									 InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;
				case R.id.tTempCoolHigh:
					dlg.showEditText(getString(R.string.expert_temphigh),
									 getString(R.string.jmppin_tempcoolhigh_dlg),
									 InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;
                case R.id.tTempHeatLow:
                    dlg.showEditText(getString(R.string.expert_templow),
                                     getString(R.string.jmppin_tempheatlow_dlg),
                                     InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case R.id.tTempHeatHigh:
                    dlg.showEditText(getString(R.string.expert_temphigh),
                                     getString(R.string.jmppin_tempheathigh_dlg),
                                     InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
			}
		}

	}

	/**
	 * Stores the parsed temperature in the matching TWILED.expert field, then sends the whole
	 * expert block with setExpert.
	 */
	private class Callback implements Dialog.Callback {

		@Override
		public void onPositive(View v, String result) {
			switch (v.getId()) {
				case R.id.tTempCoolLow:
					// If parseTemperature throws, the stored value stays unchanged, nothing is sent
					// and the field shows the stored value again. The same holds for the other
					// three fields.
					try {
						TWILED.expert.TempCoolLow = TWILED.config.parseTemperature(result);
						mComm.setExpert();
					} catch (Exception ex) {
						displayExpert();
					}

					break;
				case R.id.tTempCoolHigh:
					try {
						TWILED.expert.TempCoolHigh = TWILED.config.parseTemperature(result);
						mComm.setExpert();
					} catch (Exception ex) {
						displayExpert();
					}

					break;
                case R.id.tTempHeatLow:
                    try {
                        TWILED.expert.TempHeatLow = TWILED.config.parseTemperature(result);
                        mComm.setExpert();
                    } catch (Exception ex) {
                        displayExpert();
                    }

                    break;
                case R.id.tTempHeatHigh:
                    try {
                        TWILED.expert.TempHeatHigh = TWILED.config.parseTemperature(result);
                        mComm.setExpert();
                    } catch (Exception ex) {
                        displayExpert();
                    }

                    break;
			}
		}

	}

}
