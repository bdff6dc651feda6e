/*
 * Supplies one-line rows for a fixed array of ClaseMensaje items, each showing only the item's
 * text. It uses the same holder pattern: a row is inflated once, its TextView is cached in a
 * ViewHolder set as the tag, and recycled rows reuse it.
 */
package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListadoMensajesPredefinidos extends BaseAdapter {

	private LayoutInflater mInflater;
	private ClaseMensaje[] mjePredef;
	

	static  class  ViewHolder {
		private TextView tvTexto;
	}
	
	/**
	 * Reassigned on every getView call; it holds the holder of the row being bound.
	 */
	private  ViewHolder holder;

	public ListadoMensajesPredefinidos(Context context, ClaseMensaje[] me) {
		mInflater = LayoutInflater.from(context);
		mjePredef = me;
	}

	@Override
	public int getCount() {
		return mjePredef.length;
	}

	@Override
	public Object getItem(int index) {
		return mjePredef[index];
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the row id.
		return index;
	}

	@Override
	public View getView(int posicion, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.listado_mensajes_predefinidos, null);
            holder = new ViewHolder();
            holder.tvTexto = (TextView)convertView.findViewById(R.id.textTexto);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

		ClaseMensaje m = mjePredef[posicion];
		holder.tvTexto.setText(m.getTexto());
		
		return convertView;
	}
}
