package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import entity.CategoryEntity;

import tools.audio.sound.voice.recorder.R;

/**
 * Single-choice category list with one special top row: "none" (save popup, file picker) or "all"
 * (list filter). The special row reports ("", true), a category row (name, false).
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    private final boolean noneRow;
    private List<CategoryEntity> categories;
    private String checked;
    private final CategoryCheckListener listener;

    public interface CategoryCheckListener {
        void onChecked(String name, boolean special);
    }

    public CategoryAdapter(Context context, String checked, List<CategoryEntity> categories, CategoryCheckListener listener) {
        this(context, checked, categories, true, listener);
    }

    public CategoryAdapter(Context context, String checked, List<CategoryEntity> categories, boolean noneRow, CategoryCheckListener listener) {
        this.context = context;
        this.checked = checked == null ? "" : checked;
        this.categories = categories;
        this.noneRow = noneRow;
        this.listener = listener;
    }

    public void setData(List<CategoryEntity> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String name = position == 0 ? "" : categories.get(position - 1).getName();
        if (position == 0) {
            holder.nameView.setText(noneRow ? R.string.category_none : R.string.all);
        } else {
            holder.nameView.setText(name);
        }
        holder.radioButton.setChecked(name.equals(checked));
        holder.itemView.setOnClickListener(v -> {
            checked = name;
            notifyDataSetChanged();
            listener.onChecked(name, position == 0);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size() + 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final RadioButton radioButton;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_category_name);
            radioButton = itemView.findViewById(R.id.rb_category);
        }
    }
}
