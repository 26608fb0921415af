/*
 * Horizontal row holding one full-width button labelled with the attribute name. Each click shows
 * a toast and posts a write-register command to SynchronizeRegisterValues.m_Handler. The command
 * asks for the attribute's send value to be written to its first register on the device's slave
 * ID. Posting is asynchronous, so the click handler returns without waiting for any result.
 */
package stateView;

import adapter.Attribute;
import adapter.CommunicationThreadMessage;
import adapter.Device;
import adapter.SynchronizeRegisterValues;

import android.content.Context;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import ecs.greenviewm.R;

public class ButtonsView extends LinearLayout
{
    public ButtonsView(Context context, Attribute attribute, Device device)
    {
        super(context);

        setOrientation(HORIZONTAL);

        final Button button = new Button(context);

        LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and give 5 pixels of space above and below each stacked button.
        buttonsLayoutParams.setMargins(0, 5, 0, 5);

        button.setText(attribute.getName());
        button.setLayoutParams(buttonsLayoutParams);
        button.setBackgroundColor(getResources().getColor(R.color.button_material_dark, null));

        button.setOnClickListener(view -> {

            Toast.makeText(context, "sending command...", Toast.LENGTH_SHORT).show();

            // The whole command travels in obj, and the Message's what and arg fields are left at
            // their defaults.
            Message msg = Message.obtain();
            CommunicationThreadMessage obj = new CommunicationThreadMessage();
            obj.syncCmd = CommunicationThreadMessage.CMD_t.CMD_WRITE_TO_REGISTER;
            // Slave ID, register and send value are read on each click, not when the view is
            // built.
            obj.slaveAddress    = device.getSlaveID();
            obj.registerToWrite = attribute.getRegister1();
            obj.registerValue   = attribute.getSendValue();
            msg.obj = obj;
            SynchronizeRegisterValues.m_Handler.sendMessage(msg);
        });

        addView(button);
    }
}
