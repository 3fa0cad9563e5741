/*
 * Row view for one credit pack. It inflates its layout into itself, has setters for the name,
 * description and price text, and holds a product id and pack id for whoever handles the row.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.R;

public class CreditPackRow extends RelativeLayout {

	private TextView creditPackName;
	private TextView creditPackDesc;
	private TextView creditPackPrice;

	/**
	 * Stored only for callers, like packId below; the row itself never reads either.
	 */
	private String productId;
	private Long packId;


	public CreditPackRow(Context context) {
		super(context);
		inflateLayout(context);
	}

	public CreditPackRow(Context context, AttributeSet attr) {
		super(context, attr);
		inflateLayout(context);
	}

	private void inflateLayout(Context ctx) {
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// attachToRoot true makes this row the layout's parent. The text setters depend on
			// these lookups having run, which needs a non-null inflater.
			View view = inflater.inflate(R.layout.row_credit_pack, this, true);

			creditPackName = view.findViewById(R.id.pack_name);
			creditPackDesc = view.findViewById(R.id.pack_description);
			creditPackPrice = view.findViewById(R.id.pack_price);
		}
	}

	public void setName(String name) {
		creditPackName.setText(name);
	}

	public void setDesc(String desc) {
		creditPackDesc.setText(desc);
	}

	public void setPrice(String price) {
		creditPackPrice.setText(price);
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPackId(Long packId) {
		this.packId = packId;
	}

	public String getProductId() {
		return productId;
	}

	public Long getPackId() {
		return packId;
	}
}
