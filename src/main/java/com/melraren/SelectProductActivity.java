/*
 * Lists two camera products and hands the tapped one back to the caller. initView builds the two
 * ProductType entries and binds them through ProductTypeAdapter, and onItemClick puts the clicked
 * entry in a Bundle under "type", sets result code 100 and finishes. A permission callback for
 * request code 11 can return chosenType the same way. The back image finishes without setting a
 * result, so the caller receives the default cancelled result.
 */
package com.melraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melraren.widget.LetterSpacingTextView;
import com.ion.ioncamera.R;

import java.util.ArrayList;

public class SelectProductActivity extends Activity implements AdapterView.OnItemClickListener{
	
	Context context;
	
	ImageView back_iv;
	
	LetterSpacingTextView select_camera_type_title;
	
	ListView listView;

    /**
     * The only request code onRequestPermissionsResult acts on.
     */
    final int bluetoothpermission = 11;

    ProductTypeAdapter mAdapter;

    /**
     * Set only in the id == 0 branch of onItemClick, and null until then.
     */
    ProductType chosenType;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_product);
		context = this;

		initView();
	}
	
	private void initView() {
		select_camera_type_title = (LetterSpacingTextView) findViewById(R.id.select_camera_type_title);
		select_camera_type_title.setLetterSpacing(10);
		
		back_iv = (ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		select_camera_type_title.setText(R.string.camera_type_title);

        // The layout must contain a ListView with the framework list id, or findViewById returns
        // null and setAdapter throws.
        listView = (ListView) findViewById(android.R.id.list);
		
		// Entries appear in insertion order, snap first and airpro second, with the same type
		// codes 1 and 2 that HelpActivity branches on.
		ArrayList<ProductType> mTypes = new ArrayList<ProductType>();
		ProductType product = new ProductType();
		product.setName(getResources().getString(R.string.snapcam_choice));
		product.setResid(R.drawable.snapcam);
		product.setType(1);
		mTypes.add(product);
		
		product = new ProductType();
		product.setName(getResources().getString(R.string.airpro));
		product.setResid(R.drawable.airpro);
		product.setType(2);
		mTypes.add(product);
		
		mAdapter = new ProductTypeAdapter(context, mTypes);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both branches return the clicked item under "type"; only the first also stores it in
        // chosenType, which the permission callback reads.
        if(id == 0) {
            chosenType = (ProductType) parent.getItemAtPosition(position);
            Intent data = new Intent();
            Bundle extras = new Bundle();
            extras.putSerializable("type", chosenType);
            data.putExtras(extras);
            // Callers must check for result code 100 and read the "type" extra as a ProductType.
            setResult(100, data);
            finish();
        }else {
            Intent data = new Intent();
            Bundle extras = new Bundle();
            ProductType type = (ProductType) parent.getItemAtPosition(position);
            extras.putSerializable("type", type);
            data.putExtras(extras);
            setResult(100, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Results for other codes are ignored; if chosenType was never set, a grant returns
            // nothing and the screen stays open.
            case bluetoothpermission:
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial and leaves the screen open with no result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (chosenType != null) {
                        Intent data = new Intent();
                        Bundle extras = new Bundle();
                        extras.putSerializable("type", chosenType);
                        data.putExtras(extras);
                        setResult(100, data);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }
}
