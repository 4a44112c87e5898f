/*
 * Adapts a list of maps to list rows, each row a single TextView inflated from a layout looked up
 * by name at runtime. Each map supplies the row text under the key "biaoti" and an optional colour
 * string under "colo". Rows are recycled through a ViewHolder stored as the view's tag, so the
 * TextView lookup and its two-line, end-ellipsized setup happen once per inflated view.
 */
package com.norbeza.baidu.BdVideo;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class MenuAdapter  extends BaseAdapter {
	
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Resolves a resource by name in the context's own package; getIdentifier returns 0 when no
	 * such resource exists.
	 */
	private int getResourceId(String pName, String pType) {
		return this.context.getResources().getIdentifier(pName, pType,
				this.context.getPackageName());
	}

	public MenuAdapter(Context pContext, List<Map<String, Object>> pItems) {
		this.context = pContext;
		this.items = pItems;
		this.inflater = LayoutInflater.from(pContext);

	}

	/**
	 * ViewHolder
	 */
	public final class ViewHolder {
		public TextView label;

		public ViewHolder() {
		}
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int pPosition) {
		return this.items.get(pPosition);
	}

	public final long getItemId(int pPosition) {
		return pPosition;
	}

	public final View getView(int pPosition, View pConvertView,
			ViewGroup pParent) {
		ViewHolder holder = null;
		if (pConvertView == null) {
			holder = new ViewHolder();

			pConvertView = inflater.inflate(
					getResourceId("okx_bd_caidan", "layout"), null);
			holder.label = ((TextView) pConvertView.findViewById(getResourceId(
					"caidanxiang", "id")));
			holder.label.setGravity(Gravity.CENTER_VERTICAL);
			holder.label.setSingleLine(false);
			holder.label.setEllipsize(TextUtils.TruncateAt.END);
			holder.label.setMaxLines(2);
			pConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) pConvertView.getTag();
		}
		holder.label.setText((String) items.get(pPosition).get("biaoti"));
		String color = "#ffffff";
		// Only a missing "colo" entry falls back to white; a present string must be in a form
		// Color.parseColor accepts, such as "#ff0000".
		try {
			color = items.get(pPosition).get("colo").toString();

		} catch (Exception e) {
			// keep the default white
		}
		holder.label.setTextColor(Color.parseColor(color));
		return pConvertView;
	}

}
