/*
 * Shows a paged list of traders near the coordinates passed in the launching intent, fetched as
 * JSON from the nearby-trader search service. onCreate stores the coordinates and calls
 * loadData(false). Each time the load-more footer appears, loadData(true) asks for the next page.
 * onAjaxOK uses the loadingMore flag to choose between appending rows and replacing them. The page
 * and loadingMore fields are shared by loadData, onAjaxOK and onAjaxError, which steps the page
 * back when a load-more request fails. The right title button opens a filter screen for a result;
 * the kind it returns restarts loading at page one.
 */
package com.selvotra.android.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.selvotra.android.R;
import com.selvotra.android.adapters.TraderListAdapter;
import com.selvotra.android.support.BaseActivity;
import com.selvotra.android.support.JSONCallBack;
import com.selvotra.android.support.views.LoadMoreFooterView;
import com.selvotra.android.support.views.LoadMoreFooterView.LoadMoreFooterViewListener;
import com.selvotra.android.util.AppUtil;
import com.selvotra.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;

public class NearbyTraderListActivity extends BaseActivity implements LoadMoreFooterViewListener {

  private ListView traderList;
  private LoadMoreFooterView footerView;
  private TraderListAdapter traderAdapter;

  /**
   * Set only from the "lat" and "lon" extras in onCreate, and sent with every request.
   */
  private double latitude, longitude;
  /**
   * Filter value returned by NearbyListFilterActivity. It stays null until a filter result comes
   * back and is sent as the "kind" parameter on every load.
   */
  private String kind = null;
  /**
   * One-based number of the last requested page. A fresh load resets it to 1, a load-more
   * increments it, and a failed load-more rolls it back.
   */
  private int page = 1;
  /**
   * True while a load-more request is outstanding; it tells onAjaxOK to append rows rather than
   * replace them.
   */
  private boolean loadingMore = false;

  private OnClickListener buttonClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.title.left_button:
          finish();
          break;
        case R.title.right_button:
          Bundle data = new Bundle();
          data.putString("kind", kind);
          // Started for a result so onActivityResult can pick up the chosen kind; the current kind
          // goes along in the bundle.
          intent(NearbyListFilterActivity.class, data, REQUEST_FLAG);
          break;
        default:
          break;
      }
    }
  };

  @Override
  public int getContentView() {
    return R.layout.simple_list;
  }

  @Override
  public String getTitleText() {
    return "附近商户列表";
  }

  @Override
  public String getLeftButtonText() {
    return "返回";
  }

  @Override
  public String getRightButtonText() {
    return "筛选";
  }

  @Override
  protected int getBackgroundView() {
    return R.simple_list.bg_view;
  }

  @Override
  protected void initView() {
    super.initView();

    traderList = (ListView) findViewById(R.simple_list.list_view);

    footerView = new LoadMoreFooterView(this);
    footerView.getFooterView().setBackgroundResource(android.R.color.transparent);
    footerView.bind(traderList);
    // The footer stays hidden until onAjaxOK receives a full page.
    footerView.hide();

    traderAdapter = new TraderListAdapter(this);
    traderList.setAdapter(traderAdapter);
    // Hidden until the first successful response makes it visible.
    traderList.setVisibility(View.INVISIBLE);
    traderList.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int pos, long row) {
        // Rows are maps from the JSON response; a row whose trader_id converts to an empty string
        // ignores the tap.
        String id =
          StringUtil.from(traderAdapter.getItem(pos).get("trader_id"));
        if (!StringUtil.isEmpty(id)) {
          Bundle data = new Bundle();
          data.putString("id", id);
          intent(TraderDetailActivity.class, data);
        }
      }
    });

    titleLeftButton.setOnClickListener(buttonClickListener);
    titleRightButton.setOnClickListener(buttonClickListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Requires extras on the launching intent; NearbyTraderMapActivity supplies both "lat" and
    // "lon". A missing key would read as 0.0.
    Bundle data = getIntent().getExtras();
    latitude = data.getDouble("lat");
    longitude = data.getDouble("lon");

    loadData(false);
  }

  private void loadData(boolean more) {
    // Does nothing while getTaskRunning() is true, so repeated footer appearances don't stack
    // requests.
    if (!getTaskRunning()) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("lat", StringUtil.from(latitude));
      params.put("lon", StringUtil.from(longitude));

      // A load-more hides the progress indicator and advances the page, for example from 1 to 2.
      // Any other call starts again at page 1, including more=true while a load-more is already
      // pending.
      if (more && !loadingMore) {
        setProgressEnabled(false);
        page++;
        loadingMore = true;
      } else {
        setProgressEnabled(true);
        page = 1;
      }

      params.put("page", StringUtil.from(page, "1"));
      // Null on the first load until a filter has been chosen.
      params.put("kind", kind);

      new FinalHttp().get("http://www.cardshop.example/service/search/nearby/trader",
        AppUtil.makeAjaxParams(params), new JSONCallBack(this, "INIT"));
    }
  }

  @Override
  public void onAjaxOK(Object result, String tag) {
    super.onAjaxOK(result, tag);

    List<Map<String, Object>> list = (List<Map<String, Object>>) result;

    // Append path. An empty page hides the footer so it stops triggering loads, and it keeps the
    // existing rows; the page counter stays advanced.
    if (loadingMore) {
      loadingMore = false;
      if (list == null || list.size() == 0) {
        loadingMore = false;
        footerView.hide();
        toast("没有更多了");
        return;
      }
    } else {
      // Replace path. Old rows are dropped and the list scrolls to the top before the new list is
      // checked, so an empty result leaves the list empty and hidden.
      traderAdapter.clear();
      traderList.scrollTo(0, 0);
      if (list == null || list.size() == 0) {
        traderAdapter.clear();
        footerView.hide();
        traderList.setFocusable(false);
        traderList.setVisibility(View.GONE);
        toast("没有找到商户信息");
        return;
      }
    }

    // A page shorter than DEFAULT_PAGE_SIZE is treated as the last one. With a size of 10, seven
    // rows hide the footer and ten rows show it, so scrolling to the footer requests the next
    // page.
    if (list.size() < DEFAULT_PAGE_SIZE) {
      footerView.hide();
    } else {
      footerView.show();
    }

    traderAdapter.addAll(list);
    traderList.setFocusable(true);
    traderList.setVisibility(View.VISIBLE);
  }

  @Override
  public void onAjaxFail(String message, String tag) {
    // A failure is passed to this class's own onAjaxError, so its page rollback runs for failures
    // as well.
    onAjaxError(tag);
  }

  @Override
  public void onAjaxError(String tag) {
    // Undoes the page++ made by loadData(true). For example, a failed request for page 3 sets page
    // back to 2, so the next footer appearance asks for page 3 again. A failed fresh load leaves
    // page at 1.
    if (loadingMore) {
      loadingMore = false;
      page--;
    }

    super.onAjaxError(tag);
  }

  @Override
  public void onLoadMoreAppear(View view) {
    loadData(true);
  }

  @Override
  public void onLoadMoreClick(View view) {}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // A cancelled filter screen leaves kind and the list unchanged. RESULT_OK without extras keeps
    // the old kind but still reloads from page one.
    if (resultCode == Activity.RESULT_OK) {
      Bundle data = intent.getExtras();
      if (data != null) {
        this.kind = data.getString("kind");
      }

      loadData(false);
    }
  }
}
