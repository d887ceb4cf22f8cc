/*
 * Shows one chat message as a bubble. Each bind writes the Mensaje text and creation time. It then
 * sets the row alignment and the bubble background from whether the message is the user's own.
 * Both branches set both properties, so a recycled row never keeps the previous message's side or
 * colour.
 */
package cl.garrotro.conductor.ViewsHolder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.garrotro.conductor.AppGarrotro;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Mensaje;
import cl.garrotro.conductor.entities.User;

import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;

public class MessageViewHolder extends RecyclerViewCustom {

    private TextView tv_message;
    private TextView tv_date;
    LinearLayout bubble_layout;
    User user = AppGarrotro.getUser_2();

    public MessageViewHolder(View itemView) {
        super(itemView);
        tv_message = (TextView) itemView.findViewById(R.id.tv_message);
        tv_date = (TextView) itemView.findViewById(R.id.tv_date);
        bubble_layout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);

    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity object) {

        Mensaje msg = (Mensaje) object;

        tv_message.setText(msg.getMensaje());
        tv_date.setText(msg.getCreatedAt());

        // For example, a message with isMy() true is pushed right with the in_message_bg
        // background, and any other message goes left with out_message_bg.
        if (msg.isMy()) {
            ((LinearLayout)mView).setGravity(Gravity.RIGHT);
            bubble_layout.setBackgroundResource(R.drawable.in_message_bg);
        }else{
            ((LinearLayout)mView).setGravity(Gravity.LEFT);
            bubble_layout.setBackgroundResource(R.drawable.out_message_bg);
        }

    }

}
