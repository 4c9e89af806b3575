/*
 * Lists question-and-answer entries in a RecyclerView and keeps them in step with incoming data by
 * id. upsertItems replaces entries whose id matches an existing one and appends the rest, and
 * removeById drops one entry; each change sends a single-row notify so only the affected rows
 * redraw. Row clicks go through an optional listener, which must be set before rows are created
 * because each holder checks it only in its constructor.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.bean.UserQA;

import app.ui.lifecycle.WeakBiConsumer;

import java.util.List;

public class UserQaAdapter extends RecyclerView.Adapter<UserQaAdapter.UserQaViewHolder> {

    public LayoutInflater inflater;
    public List<UserQA> items;
    public WeakBiConsumer<Integer, UserQA> clickListener;

    public UserQaAdapter(Activity activity, List<UserQA> items) {
        this.inflater = LayoutInflater.from(activity);
        // Keeps the caller's list itself, not a copy, so changes made by upsertItems and
        // removeById also show in that list.
        this.items = items;
    }

    public void upsertItems(List<UserQA> items) {
        //记录更新前的列表长度
        int index = this.items.size();
        //更新
        if (items != null && items.size() > 0) {
            for (UserQA qa : items) {
                if (qa != null) {
                    UserQA existQA = null;
                    int pos = 0;
                    // Only the first index positions, the entries present before this call, are
                    // searched. With ids [5, 7] and a batch [7, 9, 9], 7 replaces position 1, and
                    // both 9s are appended at 2 and 3 because neither sees the other.
                    for (; pos < index; pos++) {
                        UserQA itemQA = this.items.get(pos);
                        if (itemQA.id == qa.id) {
                            existQA = itemQA;
                            break;
                        }
                    }
                    //判断本地上是否有更换的item
                    if (existQA != null) {
                        //更新内容
                        this.items.set(pos, qa);
                        // Replaces the stored object at pos instead of editing it, then redraws
                        // just that row.
                        notifyItemChanged(pos);
                    } else {
                        //新增数据
                        this.items.add(qa);
                        // The new entry is last, so its position is size minus 1.
                        notifyItemInserted(this.items.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Removes only the first entry with the given id; when none matches, the list is untouched and
     * no notify is sent.
     */
    public void removeById(int id) {
        int cnt = items.size();
        UserQA target = null;
        int pos = 0;
        for (; pos < cnt; pos++) {
            UserQA qa = items.get(pos);
            if (qa.id == id) {
                target = qa;
                break;
            }
        }
        if (target != null) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull UserQaViewHolder holder, int position) {
        UserQA course = items.get(position);
        holder.bind(course);
    }

    @NonNull
    @Override
    public UserQaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_user_qa, parent, false);
        return new UserQaViewHolder(view);
    }

    public void setClickListener(WeakBiConsumer<Integer, UserQA> clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Inner, not static, so each holder reads the adapter's current clickListener.
     */
    public class UserQaViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView contentText;
        public UserQA item;

        public UserQaViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.courseNameTxt);
            contentText = itemView.findViewById(R.id.courseDescTxt);
            //找到游标
            ImageView detailIV = itemView.findViewById(R.id.detailIV);
            // clickListener is read once here: holders built before setClickListener keep the
            // arrow hidden and get no click handler.
            if (clickListener != null) {
                //显示游标
                detailIV.setVisibility(View.VISIBLE);
                //设置点击事件
                itemView.setOnClickListener(this::onItemClick);
            }
        }

        @SensorsDataInstrumented
        private void onItemClick(View v) {
            if (clickListener != null) {
                // Reports the row's current layout position together with the entry last passed to
                // bind.
                clickListener.accept(getLayoutPosition(), item);
            }
            // The analytics click report runs whether or not a listener is set.
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        public void bind(UserQA item) {
            this.item = item;
            titleText.setText(item.question.trim());
            contentText.setText(item.answer.trim());
        }
    }
}
