package adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.util.TextFormatter;
import recorder.list.AudioFile;

import tools.audio.sound.voice.recorder.R;

/**
 * Recordings of one category. In select mode each row shows a checkbox whose state is kept in the
 * shared map, keyed by position; otherwise it shows the cut and more actions.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    private ArrayList<AudioFile> files;
    private SparseBooleanArray checkedStates;
    private final FileItemListener listener;
    private boolean selectMode;

    public interface FileItemListener {
        void onItemClick(FileViewHolder holder, int position);

        void onItemLongClick(FileViewHolder holder, int position);

        void onMoreClick(View view, int position);

        void onCutClick(int position);
    }

    public FileListAdapter(ArrayList<AudioFile> files, SparseBooleanArray checkedStates, FileItemListener listener) {
        this.files = files;
        this.checkedStates = checkedStates;
        this.listener = listener;
    }

    public void setFiles(ArrayList<AudioFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode, SparseBooleanArray checkedStates) {
        this.selectMode = selectMode;
        this.checkedStates = checkedStates;
        notifyDataSetChanged();
    }

    public void selectAll(boolean checked) {
        for (int i = 0; i < files.size(); i++) {
            checkedStates.put(i, checked);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        AudioFile file = files.get(position);
        holder.nameView.setText(file.name);
        holder.durationView.setText(TextFormatter.formatMinutesSeconds(file.duration));
        holder.dateView.setText(TextFormatter.formatDateTime(file.dateModified));
        holder.sizeView.setText(TextFormatter.formatFileSize(file.size));
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.endLayout.setVisibility(selectMode ? View.INVISIBLE : View.VISIBLE);
        holder.checkBox.setChecked(checkedStates.get(position));
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(holder, holder.getAdapterPosition());
            return true;
        });
        holder.moreView.setOnClickListener(v -> listener.onMoreClick(v, holder.getAdapterPosition()));
        holder.cutView.setOnClickListener(v -> listener.onCutClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        final TextView nameView, durationView, dateView, sizeView;
        final View endLayout, moreView, cutView;

        FileViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_file);
            nameView = itemView.findViewById(R.id.tv_filename);
            durationView = itemView.findViewById(R.id.tv_duration);
            dateView = itemView.findViewById(R.id.tv_modified_time);
            sizeView = itemView.findViewById(R.id.tv_file_size);
            endLayout = itemView.findViewById(R.id.ll_end_layout);
            moreView = itemView.findViewById(R.id.iv_more);
            cutView = itemView.findViewById(R.id.iv_crop);
        }
    }
}
