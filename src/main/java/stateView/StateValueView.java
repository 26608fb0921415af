/*
 * Displays one attribute as a name and value row, with optional help text below it. Attributes
 * with readWrite access also get an edit button, which opens a dialog for choosing a new value.
 * While the dialog is open, the pending raw register value is kept in newRegisterValue. The seek
 * bar listener and the plus and minus buttons keep it updated, converting between displayed value
 * and raw value through the attribute's factor and offset. On Ok, the pending value is posted to
 * SynchronizeRegisterValues.m_Handler as one or two register writes, followed by a save command to
 * the device's command register.
 */
package stateView;

import adapter.Attribute;
import adapter.CommunicationThreadMessage;
import adapter.Device;
import adapter.SynchronizeRegisterValues;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import ecs.greenviewm.R;

import java.text.DecimalFormat;

public class StateValueView extends LinearLayout
{
    /**
     * Pending raw register value for the open dialog. It is reset from the attribute each time the
     * dialog opens, changed by the seek bar and the plus and minus buttons, and read by the Ok
     * handler.
     */
    long newRegisterValue;
    public StateValueView(Context context, Attribute attribute, Device device)
    {
        super(context);
        // The attribute's pattern formats the value shown in the row and every value shown in the
        // dialog.
        DecimalFormat dtf = new DecimalFormat(attribute.getFormatString());

        this.setOrientation(LinearLayout.VERTICAL);

        LayoutParams attributeNameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT, 3f);
        TextView attributeName = new TextView(context);
        attributeName.setLayoutParams(attributeNameLayoutParams);
        attributeName.setText(attribute.getName());
        attributeName.setTextSize(12);
        attributeName.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorAttributName, null));

        TextView attributeValue = new TextView(context);
        attributeValue.setTextSize(12);
        // Formatted value and unit are filled into a string resource, so their order and
        // separators come from that resource.
        attributeValue.setText(this.getContext().getString(R.string.paramterViewAttributeValue, dtf.format(attribute.getValue()), attribute.getUnit()));
        attributeValue.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorAttributValue, null));

        LayoutParams attributeNameValueLayoutParams;
        attributeNameValueLayoutParams  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
        LinearLayout nameValueLayout = new LinearLayout(context);
        nameValueLayout.setOrientation(LinearLayout.HORIZONTAL);
        nameValueLayout.setGravity(Gravity.CENTER_VERTICAL);
        nameValueLayout.setLayoutParams(attributeNameValueLayoutParams);
        nameValueLayout.addView(attributeName);
        nameValueLayout.addView(attributeValue);
        addView(nameValueLayout);

        // The help row is added only when the help text is not empty, so attributes without help
        // take up no extra line.
        if(attribute.getHelpText().length() > 0)
        {
            TextView helptext = new TextView(context);
            helptext.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            helptext.setTextColor(this.getResources().getColor(R.color.colorHelptext, null));
            helptext.setText(attribute.getHelpText());
            helptext.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.helpTextSize));

            addView(helptext);
        }

        // Exact, case-sensitive match: any other access string produces a row with no edit button.
        if(attribute.getAccess().equals("readWrite"))
        {
            LayoutParams editButtonParams;
            // Weight 0 keeps the button at its wrapped size, so it gets none of the row's leftover
            // width.
            editButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            ImageButton editButton = new ImageButton(context);

            // Zero minimums let the button shrink to the size of its icon.
            editButton.setMinimumHeight(0);
            editButton.setMinimumWidth(0);
            editButton.setLayoutParams(editButtonParams);
            editButton.setImageResource(R.drawable.ic_baseline_edit_24);

            editButton.setOnClickListener(view -> {

                showNumberInputDialog(attribute, device);
            });

            nameValueLayout.addView(editButton);
        }

    }

    public void showNumberInputDialog(Attribute attribute, Device device)
    {
        // The dialog opens only once getRxCounter is at least 1; before that, a toast asks the
        // user to retry and nothing else happens.
        if (attribute.getRxCounter() < 1)
        {
            Toast.makeText(getContext(), "Not connected, try again later...", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle("Edit " + attribute.getName());
        builder.setMessage(attribute.getHelpText());

        DecimalFormat dtf = new DecimalFormat(attribute.getFormatString());

        // Turns the displayed value back into the raw register value as value / factor - offset,
        // rounded. For example, value 23.5 with factor 0.1 and offset 0 gives 235. The reverse,
        // (raw + offset) * factor, is used by the plus and minus buttons.
        long regValue = Math.round(attribute.getValue()/attribute.getFaktor() - attribute.getOffset());
        newRegisterValue = regValue;

        TextView tvInputRaw = new TextView(getContext());

        tvInputRaw.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorAttributName, null));
        // The label shows the formatted value, its unit and the raw register value that Ok would
        // write.
        tvInputRaw.setText(this.getContext().getString(R.string.deviceViewEditParameterSpinnerInfo, dtf.format(attribute.getValue()), attribute.getUnit(), regValue));
        tvInputRaw.setGravity(Gravity.CENTER);

        LayoutParams textViewParams;
        textViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textViewParams.setMargins(14, 14, 14, 14);

        tvInputRaw.setLayoutParams(textViewParams);

        LayoutParams seekBarParams;
        // Width 0 with weight 1 lets the seek bar take all the space left between the two narrow
        // buttons.
        seekBarParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        seekBarParams.setMargins(0, 0, 0, 0);
        SeekBar sb = new SeekBar(getContext());

        // Scale that makes one seek bar step equal one unit of the last displayed decimal: 1
        // decimal gives 10, and 0 decimals gives 1.
        double multiplikator = StrictMath.pow(10, attribute.getDecimalnumber());

        // Progress counts steps above the minimum, and the int casts truncate. For example, min
        // 10, max 30 and 1 decimal give max 200, and value 12.5 gives progress 25.
        sb.setMax((int) ((attribute.getMaxValue(device) - attribute.getMinValue(device)) * multiplikator));
        sb.setProgress((int)((attribute.getValue() - attribute.getMinValue(device)) * multiplikator));
        sb.setLayoutParams(seekBarParams);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
              // Also runs when the +/- buttons call setProgress with a changed value.
              // newRegisterValue is then rewritten here from the rounded progress.
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
              {
                  // Maps progress back to a displayed value: progress 25 with scale 10 and min 10
                  // gives 12.5. It is then converted to raw the same way as when the dialog opens.
                  double value = progress / multiplikator + attribute.getMinValue(device);
                  int regValue = (int)Math.round(value / attribute.getFaktor() - attribute.getOffset());
                  tvInputRaw.setText(getContext().getString(R.string.deviceViewEditParameterSpinnerInfo, dtf.format(value), attribute.getUnit(), regValue));
                  newRegisterValue = regValue;
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
          }
        );

        LayoutParams buttonParams;
        // Weight 0.1 against the seek bar's 1 keeps both buttons narrow.
        buttonParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
        buttonParams.setMargins(0, 0, 0, 0);
        Button incrementButton, decrementButton;
        incrementButton = new Button(getContext());
        decrementButton = new Button(getContext());

        incrementButton.setText("+");
        decrementButton.setText("-");

        incrementButton.setBackgroundColor(getResources().getColor(R.color.button_material_dark, null));
        decrementButton.setBackgroundColor(getResources().getColor(R.color.button_material_dark, null));

        incrementButton.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.text, null));
        decrementButton.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.text, null));

        incrementButton.setLayoutParams(buttonParams);
        decrementButton.setLayoutParams(buttonParams);

        incrementButton.setGravity(Gravity.CENTER);
        decrementButton.setGravity(Gravity.CENTER);

        // View.setMinimumHeight/Width and TextView.setMinHeight/Width are separate limits, and the
        // Button style sets both. Each is zeroed so the buttons can shrink to their text.
        decrementButton.setMinimumHeight(0);
        incrementButton.setMinimumHeight(0);
        decrementButton.setMinimumWidth(0);
        incrementButton.setMinimumWidth(0);

        decrementButton.setMinHeight(0);
        incrementButton.setMinHeight(0);
        decrementButton.setMinWidth(0);
        incrementButton.setMinWidth(0);

        decrementButton.setOnClickListener(
                (View view) -> {
                    // Decrement lives in its own method and mirrors the increment handler below.
                    decrement(attribute, multiplikator, device, tvInputRaw, dtf, sb, view);
                }
        );

        incrementButton.setOnClickListener(
                (View view) -> {
                    // Steps up by one display unit from the pending raw value, not from the bar.
                    // For example, raw 235, offset 0, factor 0.1 and scale 10 give 23.5 + 0.1 =
                    // 23.6.
                    double newValue = (newRegisterValue + attribute.getOffset()) * attribute.getFaktor() + 1d/multiplikator;
                    // A step that would pass the maximum is ignored, leaving label, pending value
                    // and bar unchanged.
                    if (newValue <= attribute.getMaxValue(device))
                    {
                        // Converts back to raw: 23.6 / 0.1 - 0 rounds to 236, which absorbs the
                        // floating-point error.
                        int newRegValue = (int) Math.round(newValue / attribute.getFaktor() - attribute.getOffset());
                        tvInputRaw.setText(getContext().getString(R.string.deviceViewEditParameterSpinnerInfo, dtf.format(newValue), attribute.getUnit(), newRegValue));
                        newRegisterValue = newRegValue;
                        // Moves the bar to match: with min 10, (23.6 - 10) * 10 rounds to 136.
                        sb.setProgress((int) Math.round((newValue - attribute.getMinValue(device)) * multiplikator));
                    }
                }
        );

        LinearLayout subLayout = new LinearLayout(getContext());
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams subViewLayoutParams;
        subViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        subViewLayoutParams.setMargins(40, 14, 40, 14);
        subLayout.setLayoutParams(subViewLayoutParams);

        subLayout.addView(decrementButton);
        subLayout.addView(sb);
        subLayout.addView(incrementButton);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT, 1f));
        linearLayout.addView(tvInputRaw);
        linearLayout.addView(subLayout);

        builder.setView(linearLayout);

        builder.setPositiveButton("Ok", (dialogInterface, which) ->
                                        {
                                            // Both 16-bit data types fit one register, so the
                                            // pending value is sent in a single write to register
                                            // 1.
                                            if (attribute.getDataType().equals("unsigned16bit") || attribute.getDataType().equals("signed16bit"))
                                            {
                                                Message msg = Message.obtain();
                                                CommunicationThreadMessage obj = new CommunicationThreadMessage();
                                                obj.syncCmd = CommunicationThreadMessage.CMD_t.CMD_WRITE_TO_REGISTER;
                                                obj.slaveAddress    = device.getSlaveID();
                                                obj.registerToWrite = attribute.getRegister1();
                                                obj.registerValue   = (int)newRegisterValue;
                                                msg.obj = obj;
                                                SynchronizeRegisterValues.m_Handler.sendMessage(msg);
                                                Toast.makeText(getContext(), "Writing value " + newRegisterValue + " to device " + device.getSlaveID() + " at Register " + attribute.getRegister1() + " ...", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                // Every other data type is split into two 16-bit
                                                // words. The low word goes to register 1 and the
                                                // high word to register 2. For example, 70000 gives
                                                // lsb 4464 and msb 1. The arithmetic shift keeps the
                                                // sign, so -1 gives msb -1.
                                                int lsb = (int) newRegisterValue & 0x0000FFFF;
                                                int msb = (int) newRegisterValue >> 16;
                                                Toast.makeText(getContext(), "Writing value " + lsb + " to device " + device.getSlaveID() + " at Register " + attribute.getRegister1() + " ...", Toast.LENGTH_SHORT).show();
                                                Message msg = Message.obtain();
                                                CommunicationThreadMessage obj = new CommunicationThreadMessage();
                                                obj.syncCmd = CommunicationThreadMessage.CMD_t.CMD_WRITE_TO_REGISTER;
                                                obj.slaveAddress    = device.getSlaveID();
                                                obj.registerToWrite = attribute.getRegister1();
                                                obj.registerValue   = lsb;
                                                msg.obj = obj;
                                                // The low-word message is posted before the
                                                // high-word message.
                                                SynchronizeRegisterValues.m_Handler.sendMessage(msg);

                                                Toast.makeText(getContext(), "Writing value " + msb + " to device " + device.getSlaveID() + " at Register " + attribute.getRegister2() + " ...", Toast.LENGTH_SHORT).show();
                                                Message msg1 = Message.obtain();
                                                CommunicationThreadMessage obj1 = new CommunicationThreadMessage();
                                                obj1.syncCmd = CommunicationThreadMessage.CMD_t.CMD_WRITE_TO_REGISTER;
                                                obj1.slaveAddress    = device.getSlaveID();
                                                obj1.registerToWrite = attribute.getRegister2();
                                                obj1.registerValue   = msb;
                                                msg1.obj = obj1;
                                                SynchronizeRegisterValues.m_Handler.sendMessage(msg1);
                                            }
                                            // After the value writes, a save command goes to the
                                            // device's command register. If register 1 is the
                                            // device's slave-ID register, that command is
                                            // addressed to the newly written value instead of the
                                            // current slave ID.
                                            int slaveAddress = device.getSlaveID();
                                            if (attribute.getRegister1() == device.getSlaveIDRegister())
                                                slaveAddress = (int)newRegisterValue;
                                            Toast.makeText(getContext(), "Writing value " + device.getCommandSaveParameter() + " to device " + slaveAddress + " at Register " + device.getCommandRegister() + " ...",
                                                    Toast.LENGTH_SHORT).show();
                                            Message msg = Message.obtain();
                                            CommunicationThreadMessage obj = new CommunicationThreadMessage();
                                            obj.syncCmd = CommunicationThreadMessage.CMD_t.CMD_WRITE_TO_REGISTER;
                                            obj.slaveAddress    = slaveAddress;
                                            obj.registerToWrite = device.getCommandRegister();
                                            obj.registerValue   = device.getCommandSaveParameter();
                                            msg.obj = obj;
                                            SynchronizeRegisterValues.m_Handler.sendMessage(msg);
                                        }
        );

        // Cancel sends nothing; the pending value is simply replaced the next time the dialog
        // opens.
        builder.setNegativeButton("cancel", (dialogInterface, which) -> {});
        AlertDialog dialog = builder.create();
        dialog.show();

        // findViewById on the dialog finds its views only after show has created the content. The
        // built-in message view is then given the help-text size and color.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.helpTextSize));
        textView.setTextColor(this.getResources().getColor(R.color.colorHelptext, null));
    }

    /**
     * Steps the displayed value down by one display unit, starting from the pending raw value. A
     * result below the attribute's minimum is ignored; otherwise the label, the pending value and
     * the seek bar are all updated.
     */
    public void decrement(Attribute attribute, double multiplikator, Device device, TextView tvInputRaw, DecimalFormat dtf, SeekBar sb, View view)
    {
        // For example, raw 235 with offset 0, factor 0.1 and scale 10 gives 23.5 - 0.1 = 23.4.
        double newValue = (newRegisterValue + attribute.getOffset()) * attribute.getFaktor() - 1d/multiplikator;

        // At the minimum, a further step is rejected: with min 10 and value 10.0, the result 9.9
        // is below 10 and nothing changes.
        if (newValue >= attribute.getMinValue(device))
        {
            int regValue = (int) Math.round(newValue / attribute.getFaktor() - attribute.getOffset());
            tvInputRaw.setText(getContext().getString(R.string.deviceViewEditParameterSpinnerInfo, dtf.format(newValue), attribute.getUnit(), regValue));
            newRegisterValue = regValue;
            sb.setProgress((int) Math.round((newValue - attribute.getMinValue(device)) * multiplikator));
        }
    }
}
