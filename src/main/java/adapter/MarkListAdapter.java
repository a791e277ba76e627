package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.TimeFormat;

import cn.fenvaro.soundrecorder.dialog.EditNameDialog;

import database.RecordStore;

import entity.MarkEntity;
import entity.RecordEntity;

import java.util.List;

import tools.audio.sound.voice.recorder.R;

/**
 * Rows of the mark list with rename and delete. It edits the screen's own mark list in place and
 * writes it back to the recording's row in the "name,time;" form.
 */
public class MarkListAdapter extends RecyclerView.Adapter<MarkListAdapter.Holder> {

    public interface Listener {
        void onAllMarksDeleted();

        void onEditingChanged(boolean isEditing);

        void onDataChanged();
    }

    private final Context context;
    private final RecordEntity record;
    private final List<MarkEntity> marks;
    private final Listener listener;

    public MarkListAdapter(Context context, RecordEntity record, List<MarkEntity> marks, Listener listener) {
        this.context = context;
        this.record = record;
        this.marks = marks;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_mark_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MarkEntity mark = marks.get(position);
        holder.name.setText(mark.getName());
        holder.time.setText(TimeFormat.format(mark.getTime()));
        holder.edit.setOnClickListener(v -> rename(mark));
        holder.delete.setOnClickListener(v -> delete(mark));
    }

    @Override
    public int getItemCount() {
        return marks.size();
    }

    private void rename(MarkEntity mark) {
        listener.onEditingChanged(true);
        EditNameDialog dialog = new EditNameDialog(context, context.getString(R.string.operation_rename), mark.getName(),
                context.getString(R.string.operation_rename_message), new EditNameDialog.EditNameListener() {
            @Override
            public void onConfirm(String text) {
                // ',' and ';' separate the stored marks.
                if (TextUtils.isEmpty(text) || text.contains(",") || text.contains(";")) {
                    Toast.makeText(context, R.string.save_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                mark.setName(text);
                save();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.setOnDismissListener(d -> listener.onEditingChanged(false));
        dialog.show();
    }

    private void delete(MarkEntity mark) {
        marks.remove(mark);
        save();
        if (marks.isEmpty()) {
            listener.onAllMarksDeleted();
        }
    }

    private void save() {
        StringBuilder data = new StringBuilder();
        for (MarkEntity mark : marks) {
            data.append(mark.getName()).append(',').append(mark.getTime()).append(';');
        }
        record.setMarkData(data.toString());
        RecordStore.getInstance(context).update(record.getId(), record);
        notifyDataSetChanged();
        listener.onDataChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name, time;
        final View edit, delete;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_mark_name);
            time = view.findViewById(R.id.tv_mark_time);
            edit = view.findViewById(R.id.tv_mark_edit);
            delete = view.findViewById(R.id.tv_mark_delete);
        }
    }
}
