/*
 * Backs a list view with a list of items that can be replaced, added to or emptied, and hands each
 * row request to a subclass together with the row layout resource set on the adapter. Each of
 * these changes calls notifyDataSetChanged so the attached view redraws, and item ids are simply
 * positions.
 */
package com.selvotra.android.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items; subclasses build each row from the item view resource.
 * Every change to the data notifies the list.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts as an empty list, so addAll and clear work before setData is ever called.
	 */
	private List<T> data = new ArrayList<T>();
	private int itemViewResource;

	public BaseListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Set this before the list first asks for a row, because until then rows receive 0 as their
	 * resource.
	 */
	public void setItemViewResource(int itemViewResource) {
		this.itemViewResource = itemViewResource;
	}

	protected LayoutInflater getInflater() {
		return inflater;
	}

	public List<T> getData() {
		return data;
	}

	/**
	 * Keeps the caller's list object itself, so later changes made through it show only after
	 * another notify.
	 */
	public void setData(List<T> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void addAll(List<T> list) {
		data.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list passed to setData counts as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewWithResource(position, convertView, parent, itemViewResource);
	}

	protected abstract View createViewWithResource(int position, View convertView,
			ViewGroup parent, int resource);
}
