package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import entity.CategoryEntity;
import entity.CategoryFileEntry;

import tools.audio.sound.voice.recorder.R;

/**
 * Rows of the categories screen: the name, how many recordings are filed under it, and rename and
 * delete actions.
 */
public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {
    private final Context context;
    private List<CategoryEntity> categories;
    private List<CategoryFileEntry> files;
    private final OnCategoryActionListener listener;

    public interface OnCategoryActionListener {
        void onCategoryClick(String category);

        void onDeleteClick(int id, String category);

        void onRenameClick(int id, String category);
    }

    public CategoryListAdapter(Context context, List<CategoryEntity> categories, List<CategoryFileEntry> files, OnCategoryActionListener listener) {
        this.context = context;
        this.categories = categories;
        this.files = files;
        this.listener = listener;
    }

    public void setData(List<CategoryEntity> categories, List<CategoryFileEntry> files) {
        this.categories = categories;
        this.files = files;
        notifyDataSetChanged();
    }

    /** Moves a row while it is dragged; the order lives in memory only. */
    public void onItemMove(int from, int to) {
        Collections.swap(categories, from, to);
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryEntity category = categories.get(position);
        String name = category.getName();
        int count = 0;
        for (CategoryFileEntry entry : files) {
            if (entry.getCategory().equals(name)) {
                count++;
            }
        }
        holder.nameView.setText(name);
        holder.countView.setText(String.valueOf(count));
        holder.itemView.setOnClickListener(v -> listener.onCategoryClick(name));
        holder.renameView.setOnClickListener(v -> listener.onRenameClick(category.getId(), name));
        holder.deleteView.setOnClickListener(v -> listener.onDeleteClick(category.getId(), name));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView, countView;
        final View renameView, deleteView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_category_name);
            countView = itemView.findViewById(R.id.tv_category_count);
            renameView = itemView.findViewById(R.id.iv_category_rename);
            deleteView = itemView.findViewById(R.id.iv_category_delete);
        }
    }
}
