/*
 * Dialog that lists city names read from the cities.txt asset and reports the tapped one. onCreate
 * loads the file into the cities list before building the ArrayAdapter on that same list, so a
 * list position maps straight to an entry in cities. onItemClick hands the chosen name to the
 * listener and dismisses the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvilio.seller.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择对话框，城市列表来自assets/cities.txt（每行一个城市）
 */
public class CitySelectDialog extends Dialog implements AdapterView.OnItemClickListener {

	private static final String CITY_FILE = "cities.txt";

	public interface OnCitySelectedListener {
		void onCitySelected(String city);
	}

	private OnCitySelectedListener listener;
	private List<String> cities = new ArrayList<String>();

	public CitySelectDialog(Context context, OnCitySelectedListener listener) {
		super(context, R.style.myDateDialog);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_city_select);
		loadCities();
		ListView lvCity = (ListView) findViewById(R.id.lvCity);
		lvCity.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.item_city, R.id.tvCity, cities));
		lvCity.setOnItemClickListener(this);
	}

	/**
	 * Reads the asset as UTF-8 line by line, trimming each line and skipping blank ones. On an
	 * IOException the error is printed and the dialog shows whatever lines were read before it,
	 * possibly none.
	 */
	private void loadCities() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getContext().getAssets().open(CITY_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!TextUtils.isEmpty(line)) {
					cities.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener from the constructor is called without a null check, so it must be
		// non-null.
		listener.onCitySelected(cities.get(position));
		dismiss();
	}
}
