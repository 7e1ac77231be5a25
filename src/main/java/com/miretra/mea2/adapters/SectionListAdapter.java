package com.miretra.mea2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.mea.adtran.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps a sorted list adapter and puts a header row before each run of items sharing a section
 * name. Header rows are not clickable.
 */
public abstract class SectionListAdapter<T> extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayAdapter<T> adapter;
	private final int headerColor;
	private final int headerTextColor;
	/** Section names by the position of their header row. */
	private final Map<Integer, String> sectionPositions = new TreeMap<Integer, String>();

	public SectionListAdapter(LayoutInflater inflater, ArrayAdapter<T> adapter) {
		this(inflater, adapter, 0, 0);
	}

	/**
	 * @param headerColor     The header rows' background colour, 0 for the default look.
	 * @param headerTextColor The header rows' text colour, 0 for the default look.
	 */
	public SectionListAdapter(LayoutInflater inflater, ArrayAdapter<T> adapter, int headerColor, int headerTextColor) {
		this.inflater = inflater;
		this.adapter = adapter;
		this.headerColor = headerColor;
		this.headerTextColor = headerTextColor;

		String previousSection = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			String section = computeSectionName(adapter.getItem(i));
			if (section != null && !section.equals(previousSection)) {
				sectionPositions.put(i + sectionPositions.size(), section);
			}
			previousSection = section;
		}
	}

	/**
	 * The name of the section an item belongs to; null puts no header before it.
	 */
	protected abstract String computeSectionName(T item);

	/**
	 * The section names by the position of their header row in this list.
	 */
	public Map<Integer, String> getSectionPositions() {
		return sectionPositions;
	}

	private boolean isHeader(int position) {
		return sectionPositions.containsKey(position);
	}

	/**
	 * The wrapped adapter's position of the item at this list's position.
	 */
	private int getItemPosition(int position) {
		int headersBefore = 0;
		for (int headerPosition : sectionPositions.keySet()) {
			if (headerPosition < position) {
				headersBefore++;
			}
		}
		return position - headersBefore;
	}

	@Override
	public int getCount() {
		return adapter.getCount() + sectionPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return isHeader(position) ? sectionPositions.get(position) : adapter.getItem(getItemPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return sectionPositions.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(getItemPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isHeader(position)) {
			return adapter.getView(getItemPosition(position), convertView, parent);
		}

		TextView header = (TextView) convertView;
		if (header == null) {
			header = (TextView) inflater.inflate(R.layout.list_section_header, parent, false);
			if (headerColor != 0) {
				header.setBackgroundColor(headerColor);
			}
			if (headerTextColor != 0) {
				header.setTextColor(headerTextColor);
			}
		}
		header.setText(sectionPositions.get(position));
		return header;
	}
}
