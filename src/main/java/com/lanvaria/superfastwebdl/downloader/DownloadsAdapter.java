/*
 * A list adapter over a shared list of DownloadInfo entries, holding no copy of it. Each row is
 * built from the entry's fields at the time getView runs, so refreshing the list shows current
 * progress.
 */
package com.lanvaria.superfastwebdl.downloader;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;

import java.util.List;

/** The rows of the Downloads tab: file name, progress and status of each entry. */
public class DownloadsAdapter extends BaseAdapter {

	private final Context context;
	private final List<DownloadInfo> infos;

	public DownloadsAdapter(Context context, List<DownloadInfo> infos) {
		this.context = context;
		this.infos = infos;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is the download's table id.
		return infos.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is refilled instead of inflating a new one.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.downloads_row, parent, false);
		DownloadInfo info = infos.get(position);
		long total = info.total;
		// Percent of bytes fetched: 300 of 1200 gives 25. An unknown or zero total gives 0.
		int percent = total > 0 ? (int) (info.downloaded * 100 / total) : 0;
		if (info.state == DownloadInfo.DownloadState.FINISHED)
			percent = 100;
		FileDownloader downloader = info.downloader;
		// Shows the downloader's live text (for example "Paused: ..." with its reason), else the
		// text for the stored state.
		String status = downloader != null ? downloader.status : FileDownloader.statusOf(info.state);
		// The total is appended only when it is known.
		String size = Formatter.formatFileSize(context, info.downloaded)
				+ (total >= 0 ? " / " + Formatter.formatFileSize(context, total) : "");

		((TextView) row.findViewById(R.id.txt_download_name)).setText(info.fileName);
		((ProgressBar) row.findViewById(R.id.progress_download)).setProgress(percent);
		((TextView) row.findViewById(R.id.txt_download_status)).setText(status);
		((TextView) row.findViewById(R.id.txt_download_progress)).setText(percent + "%  " + size);
		return row;
	}
}
