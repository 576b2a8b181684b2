/*
 * Lets the user choose any number of deal kinds from the local t_kind table, shown as a checkable
 * grid. A comma-separated kind string from the launching screen pre-checks the matching codes.
 * Selection state is kept as a "checked" entry in the same row maps the grid adapter was built on,
 * and refreshKindName reads it back into the summary text. The done button returns the checked
 * codes, comma-joined, with RESULT_OK, while the back button finishes without setting a result.
 */
package com.selvotra.android.activitys;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotra.android.R;
import com.selvotra.android.adapters.FilterCheckAdapter;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.YikaDbHelper;
import com.selvotra.android.support.db.operations.QueryOperation;
import com.selvotra.android.util.DBUtil;

import java.util.List;
import java.util.Map;

public class NearbyListFilterActivity extends BaseActivity {

    private GridView classGridView;
    private TextView classNameText;
    private TextView classTitleText;
    private List<Map<String, String>> kinds;
    /**
     * Holds the kind codes split from the incoming extra. It stays null when the extra is absent
     * or blank.
     */
    private String[] kind;

    @Override
    public int getContentView() {
        return R.layout.nearby_list_filter;
    }

    @Override
    public String getLeftButtonText() {
        return "返回";
    }

    @Override
    public String getTitleText() {
        return "筛选";
    }

    @Override
    public String getRightButtonText() {
        return "完成";
    }

    @Override
    protected int getBackgroundView() {
        return R.nearby_list_filter.bg_view;
    }

    @Override
    protected void initView() {
        super.initView();

        classGridView = (GridView) findViewById(R.nearby_list_filter.class_grid_view);
        classGridView.setOnItemClickListener(itemClickListener);

        classTitleText = (TextView) findViewById(R.nearby_list_filter.class_title_text);
        classTitleText.setOnClickListener(buttonOnClickListener);
        classNameText = (TextView) findViewById(R.nearby_list_filter.class_name_text);

        titleLeftButton.setOnClickListener(buttonOnClickListener);
        titleRightButton.setOnClickListener(buttonOnClickListener);

    }


    /**
     * Each checked name is prefixed with a comma and the first comma is then dropped, so A and B
     * become ",A,B" and then "A,B", shown in red. With nothing checked the text falls back to a
     * grey default label.
     */
    private void refreshKindName() {
        StringBuffer strBuf = new StringBuffer("");
        for (Map<String, String> m : kinds) {
            if ("1".equals(m.get("checked")) ) {
                strBuf.append(",").append(m.get("kind_name"));
            }
        }
        String str = strBuf.toString().trim();
        if(!"".equals(str)) {
            classNameText.setTextColor(Color.rgb(222,8,8));
            classNameText.setText(str.substring(1));
        }else{
            classNameText.setTextColor(Color.rgb(102,102,102));
            classNameText.setText("全部");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            // getString with a default also returns the default for a key mapped to null, so the
            // list screen's initial null kind reads as empty and leaves kind null.
            String param = data.getString("kind", "").trim();
            if(!"".equals(param)) {
                kind = data.getString("kind", "").split(",");
            }
        }

        SQLiteDatabase db = new YikaDbHelper(this).getReadableDatabase();

        QueryOperation query = new QueryOperation();
        query.setTable("t_kind");
        query.setColumns(new String[] {"kind_code", "kind_name"});

        // Each row becomes a map keyed by column name, and later the same maps also carry the
        // "checked" flag.
        kinds = DBUtil.getListMap(db, query);

        // The rows are already copied into maps, so the database can be closed before the grid is
        // built.
        db.close();

        // Codes are matched by exact string equality. An incoming code that is not in the table is
        // ignored.
        if (kind != null && kind.length > 0) {
            for (Map<String, String> map : kinds) {
                String code = map.get("kind_code");

                for (String i : kind)
                    if (i.equals(code))
                        map.put("checked", "1");
            }
        }

        // The adapter gets the same kinds list, so positions in the grid index directly into
        // kinds.
        classGridView.setAdapter(new FilterCheckAdapter(this, kinds, "kind_name"));

        refreshKindName();
    }

    private android.view.View.OnClickListener buttonOnClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == titleLeftButton){
                finish();
            }else if(v == titleRightButton) {
                StringBuffer strBuf = new StringBuffer();
                for (Map<String, String> map : kinds) {
                    if("1".equals(map.get("checked"))) {
                        // The codes are joined like the names in refreshKindName, so codes 3 and 7
                        // give "3,7".
                        strBuf.append(",").append(map.get("kind_code"));
                    }
                }

                Bundle data = new Bundle();
                if (strBuf.length() > 0) {
                    data.putString("kind", strBuf.toString().substring(1));
                } else {
                    // An empty string is returned when nothing is checked, and the list screen
                    // stores it as its kind.
                    data.putString("kind", "");
                }

                // The launching intent is reused as the result, carrying the new kind extra back.
                setResult(RESULT_OK, getIntent().putExtras(data));

                finish();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long row) {
            if (adapterView == classGridView) {
                Map<String, String> map = kinds.get(pos);
                // The flag in the row map and the check image on the tapped view are changed
                // together, without asking the adapter to redraw.
                if ("1".equals(map.get("checked"))) {
                    ((ImageView) view.findViewById(R.filter_grid_item.check_image_view))
                                    .setImageResource(R.drawable.unchecked);
                    map.put("checked", "0");
                } else {
                    ((ImageView) view.findViewById(R.filter_grid_item.check_image_view))
                            .setImageResource(R.drawable.checked);
                    map.put("checked", "1");
                }
                refreshKindName();
            }
        }
    };

}
