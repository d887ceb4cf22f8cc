/*
 * Binds a Reserva into a reservation card. bindRecyclerView stores the reservation and the hosting
 * activity, then fills in the addresses, person, client company, vehicle, price text and profile
 * image. It also wires the card click to open the details screen through opcionReserva. Views are
 * found once in the constructor. Every optional view is null-checked, but the title, origin,
 * destination and profile image views must exist in the layout. The activity saved during bind is
 * the one the popup menu and the click handler use later, so showPopupWindow needs a prior bind.
 */
package cl.garrotro.conductor.ViewsHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cl.garrotro.conductor.MessagesList;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.ReservaDetalles;
import cl.garrotro.conductor.entities.Empresa;
import cl.garrotro.conductor.entities.Estados;
import cl.garrotro.conductor.entities.Reserva;

import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.ViewsHolder.TitleViewHolder;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;
import es.garnelor.mylibrary.entities.TitleEntity;
import es.garnelor.mylibrary.images.ImageLoader;

public class ReservaViewHolder extends RecyclerViewCustom {

    protected TextView viaje_title;
    private TextView origen;
    private TextView destino;
    private TextView viaje_vehiculo;
    protected TextView viaje_persona;
    protected TextView viaje_empresa;
    private ImageView img_profile;
    private TextView viaje_precio;
    /**
     * Optional anchor view for the options menu; the constructor hides it.
     */
    View viaje_menu;


    Dialog menuDialogCxt;

    RecyclerView recyclerViewMenu;
    RecyclerViewAdapter adapterMenu;
    /**
     * Taken from the bind context, which must be an AppCompatActivity or the cast in bind throws.
     */
    AppCompatActivity mActivity;

    View card_reserva;

    /**
     * Last bound reservation. The card listener reads this field when the click happens, so a
     * recycled holder opens the reservation it was bound to most recently.
     */
    Reserva reserva;

    public ReservaViewHolder(View itemView) {
        super(itemView);

        card_reserva = itemView.findViewById(R.id.card_reserva);
        viaje_title = (TextView) itemView.findViewById(R.id.viaje_title);
        origen = (TextView) itemView.findViewById(R.id.viaje_origen);
        destino = (TextView) itemView.findViewById(R.id.viaje_destino);
        viaje_vehiculo = (TextView) itemView.findViewById(R.id.viaje_vehiculo);
        viaje_persona = (TextView) itemView.findViewById(R.id.viaje_persona);
        viaje_empresa = (TextView) itemView.findViewById(R.id.viaje_empresa);
        img_profile = (ImageView) itemView.findViewById(R.id.img_profile);
        viaje_precio = (TextView) itemView.findViewById(R.id.viaje_precio);
        viaje_menu = itemView.findViewById(R.id.viaje_menu);

        // INVISIBLE rather than GONE keeps the menu anchor's space in the row; some layouts do not
        // have this view at all.
        if (viaje_menu != null)
            viaje_menu.setVisibility(View.INVISIBLE);

    }



    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity object) {
        final int estado;

        this.reserva = (Reserva) object;
        this.mActivity = (AppCompatActivity) ctx;

        if (card_reserva != null) {
            // A new listener replaces the previous one on every bind, and it reads the reserva
            // field when clicked rather than a value captured at bind time.
            card_reserva.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    opcionReserva(R.id.menu_detalles, reserva.getId(), mActivity);
                }
            });
        }

        // The card title is the formatted contact date; the detail subclass later overwrites it
        // with the state title.
        viaje_title.setText(reserva.getFechaContactoFormat());
        origen.setText(reserva.getOrigen().getAddress());
        destino.setText(reserva.getDestino().getAddress());



        // Person name and its surrounding layout_persona block are shown or hidden together. A
        // null or empty name hides both, and layout_persona is looked up on each bind because no
        // field holds it.
        if (viaje_persona != null) {
            String nombre_persona = reserva.getPerfilNombre();
            if (nombre_persona != null && !nombre_persona.isEmpty()) {
                viaje_persona.setText(nombre_persona);
                viaje_persona.setVisibility(View.VISIBLE);
                View layout_persona = mView.findViewById(R.id.layout_persona);
                if (layout_persona != null)
                    layout_persona.setVisibility(View.VISIBLE);
            } else {
                viaje_persona.setVisibility(View.GONE);
                View layout_persona = mView.findViewById(R.id.layout_persona);
                if (layout_persona != null) {
                    layout_persona.setVisibility(View.GONE);
                }

            }

        }
        // A reservation with a client company shows "Cliente - " followed by the company title;
        // without one the line is removed from the layout.
        if (viaje_empresa != null) {
            Empresa emp = reserva.getEmpresa();
            if (emp != null) {
                String txt = "Cliente - " + reserva.getEmpresa().getTitle();
                viaje_empresa.setText(txt);
                viaje_empresa.setVisibility(View.VISIBLE);
            } else {
                viaje_empresa.setVisibility(View.GONE);
            }

        }


        // Only a null vehicle type hides the vehicle line; an empty string is still shown.
        if(viaje_vehiculo!=null) {
            if(reserva.getTipoMovil()!=null) {
                viaje_vehiculo.setText(reserva.getTipoMovil());
                viaje_vehiculo.setVisibility(View.VISIBLE);
            } else
                viaje_vehiculo.setVisibility(View.GONE);
        }

        estado = reserva.getEstadoReserva();

        // In the three active states (driver assigned, in process, contact process) the
        // destination is hidden, and the price text below leaves out the amount.
        if (estado == Reserva.CONDUCTOR_ASIGNADO || estado == Reserva.EN_PROCESO || estado == Reserva.PROCESO_CONTACTO) {
            destino.setVisibility(View.GONE);
        } else {
            destino.setVisibility(View.VISIBLE);
        }


        // EMPRESA: payment type for "vale"
        if(reserva.getTipoPago() == Estados.TipoPago.EMPRESA){
            String precioTxt;
            if (estado == Reserva.CONDUCTOR_ASIGNADO || estado == Reserva.EN_PROCESO || estado == Reserva.PROCESO_CONTACTO) {
                precioTxt = "Vale";
            } else {
                precioTxt = "Vale ( " + reserva.getPrecioTotalFormat() + " )";
            }
            if (viaje_precio != null)
                viaje_precio.setText(precioTxt);
        }else {

            // For any payment type other than EMPRESA, the person name is hidden, overriding the
            // value set above.
            if (viaje_persona != null)
                viaje_persona.setVisibility(View.GONE);
            if(viaje_precio==null){
                // no price view in this layout
            }else if (estado == Reserva.CONDUCTOR_ASIGNADO || estado == Reserva.EN_PROCESO || estado == Reserva.PROCESO_CONTACTO) {
                viaje_precio.setText("Efectivo");
            } else {

                if(viaje_precio != null){
                    // A cash reservation outside the active states with a total of 0 shows plain
                    // "Efectivo" rather than a zero amount in parentheses.
                    if (reserva.getPrecioTotal() == 0){
                        viaje_precio.setText("Efectivo");
                    }else
                        viaje_precio.setText("Efectivo ( " + reserva.getPrecioTotalFormat() + " )");
                }

            }
        }

        String urlImg = reserva.getPerfilImg();
        // The loader's cache entry for this URL is removed before each display request for the
        // same URL.
        ImageLoader.getInstance().removeCache(urlImg);
        ImageLoader.getInstance().DisplayImage(urlImg, img_profile, new Callback() {
            @Override
            public void execute(Object result) {
                // The callback result is cast to Bitmap and drawn into img_profile through
                // Utils.ImgCircule. The callback refers to the holder's field, so a recycled
                // holder receives the bitmap in its current image view.
                Bitmap bitmap = (Bitmap) result;
                Utils.ImgCircule(img_profile, bitmap);
            }
        });



    }

    /**
     * Builds a PopupMenu on mActivity anchored to the given view, so bind must have run first.
     * Utils.setForceShowIcon is applied before CreateMenu fills the items and the popup is shown.
     */
    void showPopupWindow(View view) {

        final PopupMenu popup = new PopupMenu(mActivity, view);
        Utils.setForceShowIcon(popup);

        CreateMenu(popup);

        popup.show();

    }

    /**
     * Protected so subclasses can supply their own menu. The listener returns true for every item,
     * which tells PopupMenu the click was handled.
     */
    protected void CreateMenu(PopupMenu popup) {
        popup.getMenuInflater().inflate(R.menu.reservas, popup.getMenu());


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                item.getItemId();
                return true;
            }
        });

    }

    /**
     * Each call builds a new translucent, untitled dialog from menu_alert_recycler and replaces
     * menuDialogCxt. The close icon's listener dismisses that dialog.
     */
    public void createMenuList(final Context ctx) {

        menuDialogCxt = new Dialog(ctx,android.R.style.Theme_Translucent);
        menuDialogCxt.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialogCxt.setContentView(R.layout.menu_alert_recycler);

        TextView encabezado_alert_dialog = (TextView) menuDialogCxt.findViewById(R.id.encabezado_alert_dialog);
        encabezado_alert_dialog.setText(R.string.opciones_reserva);
        ImageView icono_error = (ImageView) menuDialogCxt.findViewById(R.id.icono_error);
        icono_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialogCxt.dismiss();
            }
        });

        recyclerViewMenu = (RecyclerView) menuDialogCxt.findViewById(R.id.RecView);

        // The adapter inflates item_drawer rows through the library TitleViewHolder. Each
        // TitleEntity pairs a label string with an option id.
        adapterMenu = new RecyclerViewAdapter(ctx, R.layout.item_drawer, TitleViewHolder.class);
        adapterMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The clicked child view is mapped back to its adapter position so that the
                // matching entry's id can be read. That is why the RecyclerView and the adapter
                // are fields.
                int pos = recyclerViewMenu.getChildPosition(v);
                adapterMenu.getItem(pos).getId();

                // Every item click ends by closing the dialog.
                menuDialogCxt.dismiss();

            }
        });

        //Menu list

        adapterMenu.add(new TitleEntity(ctx.getString(R.string.icon_detalle), R.id.opDetalleList));
        adapterMenu.add(new TitleEntity(ctx.getString(R.string.icon_mensajes), R.id.opMessagesList));
        adapterMenu.add(new TitleEntity(ctx.getString(R.string.icon_verruta), R.id.opRuta));

        recyclerViewMenu.setAdapter(adapterMenu);
        // A vertical, non-reversed LinearLayoutManager lists the three entries top to bottom in
        // the order they were added.
        recyclerViewMenu.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
        recyclerViewMenu.setItemAnimator(new DefaultItemAnimator());

        menuDialogCxt.show();

    }

    /**
     * Maps an option id to a screen: menu_detalles opens ReservaDetalles and menu_mensajes opens
     * MessagesList. The reservation id goes in the "idReserva" extra. The card click always passes
     * menu_detalles.
     */
    protected void opcionReserva(int option, int idReserva, Activity mAct) {

        Intent intent = null;

        switch (option) {

            case R.id.menu_detalles:
                intent = new Intent(mAct, ReservaDetalles.class);
                break;

            case R.id.menu_mensajes:
                intent = new Intent(mAct, MessagesList.class);
                break;

        }

        intent.putExtra("idReserva", idReserva);
        mAct.startActivity(intent);

    }


}
