/*
 * Supplies rows for a list of Mensajes.Mensaje items held in a fixed array. Each row is inflated
 * once, and its four views are looked up and cached in a ViewHolder stored as the view's tag.
 * Recycled views reuse that holder instead of searching again. The row icon depends on the
 * message's operador value.
 */
package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListadoMensajes extends BaseAdapter {

	private LayoutInflater mInflater;
	private Mensajes.Mensaje[] mensajes;
	

	static  class  ViewHolder {
		private ImageView imgOperador;
		private TextView tvTexto;
		private TextView tvFecha;
		private TextView tvidMensaje;
	}
	
	/**
	 * Shared holder that getView reassigns on every call; it is only meaningful during the current
	 * getView.
	 */
	private  ViewHolder holder;

	public ListadoMensajes(Context context, Mensajes.Mensaje[] me) {
		mInflater = LayoutInflater.from(context);
		mensajes = me;
	}

	@Override
	public int getCount() {
		return mensajes.length;
	}

	@Override
	public Object getItem(int index) {
		return mensajes[index];
	}

	@Override
	public long getItemId(int index) {
		// The id is just the array position, so it changes if the array is reordered.
		return index;
	}

	@Override
	public View getView(int posicion, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.listado_mensajes, null);
            holder = new ViewHolder();
			holder.imgOperador = (ImageView)convertView.findViewById(R.id.imgOperador);
            holder.tvTexto = (TextView)convertView.findViewById(R.id.textTexto);
            holder.tvFecha = (TextView)convertView.findViewById(R.id.textFecha);
            holder.tvidMensaje = (TextView)convertView.findViewById(R.id.idMensaje);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

		Mensajes.Mensaje  m = mensajes[posicion];
		holder.tvTexto.setText(m.getTexto());
		holder.tvFecha.setText(m.getFecha());
		// Appending "" turns the numeric id into text; passing an int to setText would be treated
		// as a resource id instead.
		holder.tvidMensaje.setText(m.getIdMensaje()+"");

		// Operador 1 shows the incoming icon; any other value, for example 0 or 2, shows the
		// outgoing icon.
		holder.imgOperador.setImageResource((m.getOperador() == 1)? R.drawable.mje_entrante : R.drawable.mje_saliente);
		
		return convertView;
	}
}
