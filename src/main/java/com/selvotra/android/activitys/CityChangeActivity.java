/*
 * Lists the cities stored in the local SQLite table t_city and lets the user pick one. A tap
 * writes the city's code, name and geo string into the "SETTINGS" shared preferences, then
 * finishes with RESULT_OK. Leaving with the back button returns without a result set, which
 * Android reports as RESULT_CANCELED. The list rows are plain TextViews built in code, not
 * inflated from a layout.
 */
package com.selvotra.android.activitys;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.YikaDbHelper;
import com.selvotra.android.support.db.operations.QueryOperation;
import com.selvotra.android.util.DBUtil;
import com.selvotra.android.util.DisplayUtil;

import java.util.List;

/**
 * 城市切换
 */
public class CityChangeActivity extends BaseActivity {
    private TextView currentText;           // 当前的城市
    private ListView cityList;              // 城市列表

    /**
     * Each ContentValues holds city_code, city_name and city_geo, and its index equals the list
     * position used by the adapter and the click handler.
     */
    private List<ContentValues> citys;              // 所有的城市

    @Override
    public int getContentView() {
        return R.layout.city_change;
    }

    @Override
    public String getTitleText() {
        return "切换城市";
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    protected int getBackgroundView() {
        return R.city_change.root_view;
    }

    @Override
    protected void initView() {
        super.initView();

        currentText = (TextView) findViewById(R.city_change.current_text);
        cityList = (ListView) findViewById(R.city_change.city_list);

        // cityName is an inherited field and is shown as-is.
        currentText.setText("当前城市：" + cityName);

        // 查询所有的城市
        SQLiteDatabase db = new YikaDbHelper(this).getReadableDatabase();
        // Every row of t_city is read with three columns and no filter. The database is closed
        // once DBUtil.getList returns, and afterwards only citys is read.
        QueryOperation o = new QueryOperation();
        o.setTable("t_city");
        o.setColumns(new String[]{"city_code", "city_name", "city_geo"});
        citys = DBUtil.getList(db, o);
        db.close();
        // With a null or empty result, no adapter or click listener is set and the list stays
        // blank. The back button below is still wired.
        if (citys != null && citys.size() > 0) {
            cityList.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return citys.size();
                }

                @Override
                public Object getItem(int position) {
                    return citys.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // The position doubles as the row ID.
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = null;
                    // Recycled rows are reused as they are. A new row is 50dp tall with 12dp left
                    // padding, 20sp dark grey text and the list selector background.
                    if (convertView == null) {
                        TextView vv = new TextView(CityChangeActivity.this);
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(CityChangeActivity.this, 50));
                        vv.setLayoutParams(lp);
                        vv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        vv.setPadding(DisplayUtil.dp2px(CityChangeActivity.this, 12), 0, 0, 0);
                        vv.setTextSize(20);
                        vv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                        vv.setBackgroundResource(R.drawable.list_selector);
                        v = vv;
                    } else {
                        v = convertView;
                    }
                    ((TextView) v).setText(citys.get(position).getAsString("city_name"));
                    return v;
                }
            });
            cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // pos indexes citys directly, which holds because the list has no header
                    // views.
                    ContentValues cv = citys.get(pos);
                    SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
                    // commit() writes synchronously before finish, so a caller reading these
                    // preferences in onActivityResult sees the new city.
                    prefs.edit()
                            .putString("city", cv.getAsString("city_code"))
                            .putString("city_name", cv.getAsString("city_name"))
                            .putString("city_geo", cv.getAsString("city_geo"))
                            .commit();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
