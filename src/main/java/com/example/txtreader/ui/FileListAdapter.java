/*
 * Backs a RecyclerView of text files by mixing header strings, summary groups and book records in
 * one list shared with the caller, where each element's type picks its row layout. In view mode a
 * book row's own buttons import or open that book. A long press switches to selection mode, where
 * checkboxes collect row positions for bulk import or delete. Import, open and delete all go
 * through removeItem, which drops the row and sometimes the header above it, so positions shift
 * after each removal. Library rows change through the content resolver, and listeners hear of mode
 * switches, removals and an emptied list.
 */
package com.example.txtreader.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.example.txtreader.R;
import com.example.txtreader.ReadActivity;
import com.example.txtreader.SearchTxtActivity;
import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookDetail;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.util.BookDao;
import com.example.txtreader.util.UriUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The adapter is itself the listener for every row, and it recovers the row from the position
 * stored in the view's tag.
 */
public class FileListAdapter extends RecyclerView.Adapter<BookViewHolder> implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    private static final int MODE_VIEW = 0;         //查看模式
    private static final int MODE_SELECTION = 1;    //选择模式
    private static final int TYPE_INFORMATION = 0;  //顶栏
    private static final int TYPE_BOOK = 1;         //普通书籍
    private static final int TYPE_SUMMARY = 2;      //概括
    /**
     * Holds boxed Integer positions, and the bulk actions sort them and shift them by the number
     * of entries already removed.
     */
    private List selected;                          //选择列表，记录所选书籍在 items 中的位置
    /**
     * Each element is a String header, a BookDetail summary or, otherwise, a BookRecord, and
     * getItemViewType decides this by type alone.
     */
    private List items;                             //数据列表
    private Context context;                        //activity
    private ContentResolver resolver;
    private RecyclerView recyclerView;              //recyclerview
    private ModeChangeListener modeListener;        //模式变化回调
    private ListEventListener eventListener;        //列表事件回调
    private ItemClickListener clickListener;        //条目点击回调
    private ItemTouchListener touchListener;
    private int mode = MODE_VIEW;
    /**
     * Set while importSelected loops, so a second call during that time only shows a toast.
     */
    private boolean batchRunning = false;
    /**
     * Becomes true after an import, open or removal and is never set back to false here. Callers
     * read it through hasChanged.
     */
    private boolean changed = false;
    //标记是否已经显示过文件不存在的提示
    private boolean missingFileSeen = false;

    //注意传入的 items 会被 Adapter 修改，与调用方共用
    public FileListAdapter(List items, RecyclerView recyclerView, Context context) {
        // showToast casts context to Activity, so context must be an Activity.
        this.items = items;
        this.context = context;
        resolver = context.getContentResolver();
        this.recyclerView = recyclerView;
        selected = new ArrayList();
    }

    /**
     * Also takes the listener that receives clicks on summary rows.
     */
    public FileListAdapter(List items, RecyclerView recyclerView, Context context, ItemClickListener clickListener) {
        this(items, recyclerView, context);
        this.clickListener = clickListener;
    }

    //从列表中移除条目，若其所在分组因此为空则连同顶栏一起移除，返回移除的条目数
    private int removeItem(int position) {
        // The row and its header are removed together only when a header sits right above the row
        // and either the row is last or, only inside SearchTxtActivity, a header sits right below
        // it. Example in search with ["A", b1, "B", b2]: removing 1 leaves ["B", b2] and returns
        // 2, and removing 3 leaves ["A", b1]. Position 0 always takes the single-entry path.
        boolean inSearch = context instanceof SearchTxtActivity;
        if (position != 0 && ((inSearch && position != getItemCount() - 1 && items.get(position - 1) instanceof String
                && items.get(position + 1) instanceof String)
                ||
                (position == getItemCount() - 1 && items.get(position - 1) instanceof String))) {
            // The header text is passed while position - 1 still points at it.
            if (eventListener != null) {
                eventListener.onBookRemoved((String) items.get(position - 1));
            }
            items.remove(position);
            items.remove(position - 1);
            // A lone header with no rows left is dropped as well, so the list ends empty.
            if (items.size() == 1 && items.get(0) instanceof String) {
                items.clear();
            }
            return 2;
        } else {
            items.remove(position);
            if (items.size() == 1 && items.get(0) instanceof String) {
                items.clear();
            }
            if (eventListener != null) {
                // onItemRemoved receives the position the row had before removal.
                eventListener.onItemRemoved(position);
            }
            return 1;
        }
    }

    /**
     * Returns the number of entries removed from items, 1 or 2, never -1.
     */
    private int importBook(BookRecord bookRecord, int position) {
        // Each outcome (missing file, newly inserted, already in the library) ends with the row
        // removed from items.
        File book = new File(bookRecord.getBookPath());
        // Reset for every book so onClick can tell whether this call already showed the
        // missing-file toast.
        missingFileSeen = false;
        //若文本已被删除，则从数据库中删去该书
        if (!book.exists()) {
            String tpl = context.getResources().getString(R.string.bn);
            showToast(String.format(tpl, bookRecord.getBookName()));
            resolver.delete(AllBookListColumns.CONTENT_URI, "book_path = ?", new String[]{bookRecord.getBookPath()});
            missingFileSeen = true;
        } else if (!BookDao.contains(bookRecord.getBookPath(), resolver)) {
            // The summary is read from the file before insert so the stored record carries it.
            String summary = UriUtil.readSummary(bookRecord.getBookPath());
            bookRecord.setSummaryText(summary);
            BookDao.insertBook(bookRecord, resolver);
        } else {
            //已经在书库里时
            showToast(context.getString(R.string.x));
        }
        if (!changed) {
            changed = true;
        }
        return removeItem(position);
    }

    //批量导入在工作线程中运行，提示要回到主线程显示
    private void showToast(final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Counts recursively: a nested BookDetail adds the count of its own chapters and every other
     * element adds one. Example: [b1, BookDetail{[b2, b3]}] gives 3.
     */
    private int countBooks(List chapters) {
        int count = 0;
        for (Object item : chapters) {
            if (item instanceof BookDetail) {
                count += countBooks(((BookDetail) item).chapters);
            } else {
                ++count;
            }
        }
        return count;
    }

    private void bindRow(BookViewHolder viewHolder, int position) {
        // Header rows only get their text and have no listeners.
        if (getItemViewType(position) == TYPE_INFORMATION) {
            viewHolder.headerView.setText((String) items.get(position));
        } else if (getItemViewType(position) == TYPE_SUMMARY) {
            BookDetail bookDetail = (BookDetail) items.get(position);
            viewHolder.titleView.setText(bookDetail.summary);
            int count = countBooks(bookDetail.chapters);
            viewHolder.countView.setText(String.format(context.getString(R.string.ce), count));
            // The tag lets onClick find the summary and pass it to clickListener.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(this);
        } else {
            BookRecord book = (BookRecord) items.get(position);
            viewHolder.titleView.setText(book.getBookName());
            viewHolder.dateView.setText(book.getParentPath());
            // Below 1024 bytes the raw count is shown. Otherwise the size is shown in KB, or in MB
            // only above 1024 KB. Example: 1536 gives 1.50 KB, 1048576 gives exactly 1024 KB,
            // which is not above the limit, so 1024.00 KB, and 3145728 gives 3.00 MB.
            if(book.getLength() < 1024) {
                viewHolder.sizeView.setText(book.getLength() + " B");
            }else {
                float fLen = book.getLength() * 1.0f / 1024;
                String strUnit = " KB";
                if(fLen > 1024) {
                    fLen = fLen / 1024;
                    strUnit = " MB";
                }
                // The BigDecimal takes the float's exact binary value, then rounds it half-down to
                // two places.
                viewHolder.sizeView.setText(new BigDecimal(fLen).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString() + strUnit);
            }
            //最后一个条目，或者下一个是顶栏的条目需要隐藏 divider
            if (position == getItemCount() - 1) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                if (getItemViewType(position + 1) == TYPE_INFORMATION) {
                    viewHolder.divider.setVisibility(View.GONE);
                } else {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                }
            }

            if(context instanceof SearchTxtActivity) {
                String fullPath = book.getBookPath();
                String subPath = fullPath.substring(0, fullPath.lastIndexOf("/") + 1);
                viewHolder.pathView.setText(subPath);
            } else {
                viewHolder.pathView.setVisibility(View.GONE);
            }

            if (mode == MODE_VIEW) {
                viewHolder.checkBox.setVisibility(View.GONE);
                // The tags give onClick the row position, and the clicked view's id tells import
                // from open.
                viewHolder.importButton.setTag(position);
                viewHolder.openButton.setTag(position);
                viewHolder.importButton.setOnClickListener(this);
                viewHolder.openButton.setOnClickListener(this);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                //选择模式下条目自身的导入、查看按钮不响应，由底栏处理所选书籍
                viewHolder.importButton.setOnClickListener(null);
                viewHolder.openButton.setOnClickListener(null);
                // The tag is set before setChecked so any callback fired through this recycled
                // checkbox, whose listener is already this adapter, reads this row's position.
                // Because the checked state then matches membership in selected, that callback
                // leaves selected unchanged.
                viewHolder.checkBox.setTag(position);
                if (selected.contains(position)) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }
                viewHolder.checkBox.setOnCheckedChangeListener(this);
            }
            viewHolder.itemView.setTag(position);
            // A long press toggles the mode, and touches are only forwarded to touchListener.
            viewHolder.itemView.setOnLongClickListener(this);
            viewHolder.itemView.setOnTouchListener(this);
        }
    }

    public void setModeListener(ModeChangeListener modeListener) {
        this.modeListener = modeListener;
    }

    public void setEventListener(ListEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setTouchListener(ItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Only swaps the reference. Positions in selected and the RecyclerView are not updated here.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // A row that is neither String nor BookDetail is later cast to BookRecord in bindRow.
        if (items.get(position) instanceof String) {
            return TYPE_INFORMATION;
        } else if(items.get(position) instanceof BookDetail){
            return TYPE_SUMMARY;
        } else {
            return TYPE_BOOK;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        if (viewType == TYPE_INFORMATION) {
            layoutId = R.layout.b1;
        } else if(viewType == TYPE_SUMMARY){
            layoutId = R.layout.al;
        } else {
            layoutId = R.layout.b2;
        }
        // Every layout gets the same holder type, and bindRow only touches the fields its row type
        // uses.
        return new BookViewHolder(this, LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        bindRow(holder, position);
    }

    /**
     * Returns the live list, so a caller's changes affect the next bulk action.
     */
    public List getSelected() {
        return selected;
    }

    public boolean hasChanged() {
        return changed;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void exitModeIfEmpty() {
        // Returns at the first BookRecord, so only a list with no books ends selection mode.
        // Without modeListener the mode stays as it is.
        for (Object o : items) {
            if (o instanceof BookRecord) {
                return;
            }
        }
        if (modeListener != null) {
            mode = MODE_VIEW;
            modeListener.onModeChanged(mode);
        }
    }

    public void selectAll() {
        // Records the position of every book row and rebinds all rows so the checkboxes show it.
        selected.clear();
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i) instanceof BookRecord) {
                selected.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void importSelected() {
        if (batchRunning) {
            Toast.makeText(context, R.string.ba, Toast.LENGTH_SHORT).show();
            return;
        }
        batchRunning = true;
        // Ascending order lets offset, the count of entries already removed, map each saved
        // position to its current one. Example in search with ["A", b1, "B", b2] and selected [1,
        // 3]: position 1 removes b1 and "A" (offset 2). Then 3 - 2 = 1 finds b2, which is last
        // under "B", so both go and the list ends empty.
        Collections.sort(selected);
        int offset = 0;
        for (Integer index : (List<Integer>)selected) {
            Integer pos = index - offset;
            if (items.get(pos) instanceof BookRecord) {
                int operationCount = importBook((BookRecord) items.get(pos), pos);
                if (!changed) {
                    changed = operationCount != -1;
                }
                if (operationCount != -1) {
                    // importBook returns 1 or 2, so offset grows by that many per book.
                    offset += operationCount;
                }
            }
        }
        // selected is cleared, but the RecyclerView is not notified in this method.
        batchRunning = false;
        selected.clear();
    }

    public void deleteSelected() {
        // Uses the same sorted walk with offset as importSelected.
        Collections.sort(selected);
        int offset = 0;
        int operationCount;
        for (Integer index : (List<Integer>)selected) {
            Integer pos = index - offset;
            if (items.get(pos) instanceof BookRecord) {
                // The File is built before removeItem because after removal pos may point at
                // another entry.
                File book = new File(((BookRecord) items.get(pos)).getBookPath());
                // Removes the library row by path, then the list row, then the file on disk.
                resolver.delete(AllBookListColumns.CONTENT_URI, "book_path = ?",
                        new String[]{((BookRecord) items.get(pos)).getBookPath()});
                operationCount = removeItem(pos);
                offset += operationCount;
                if (!changed) {
                    changed = operationCount != 0;
                }
                book.delete();
            }
        }
        selected.clear();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the position set in bindRow.
        int position = (int) buttonView.getTag();
        if (isChecked) {
            if (!selected.contains(position)) {
                selected.add(position);
            }
        } else {
            if (selected.contains(position)) {
                // The cast makes List.remove(Object) remove this value rather than the element at
                // that index.
                selected.remove((Integer) position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the row position, and for book rows the clicked view's id picks import or
        // open.
        int pos = (int) v.getTag();
        if (items.get(pos) instanceof BookRecord) {
            BookRecord book = (BookRecord) items.get(pos);
            if (v.getId() == R.id.eg) {
                int operationCount = importBook(book, pos);
                // The row is gone after import, so all rows are rebound. The success toast is
                // skipped if importBook already warned that the file was missing, and the flag is
                // then reset.
                notifyDataSetChanged();
                if (operationCount > 0) {
                    if (!missingFileSeen) {
                        Toast.makeText(context, R.string.b9, Toast.LENGTH_LONG).show();
                    } else {
                        missingFileSeen = false;
                    }
                    if (eventListener != null && items.size() == 0) {
                        eventListener.onListEmpty();
                    }
                }
            } else if (v.getId() == R.id.ef) {
                //查看文本之前先判断一下文本是否存在，如果文本已经被删除则更新当前列表
                File txt = new File(book.getBookPath());
                // A missing file is removed from the library and the list instead of being opened.
                if (!txt.exists()) {
                    String tpl = context.getResources().getString(R.string.bn);
                    Toast.makeText(context, String.format(tpl, book.getBookName()), Toast.LENGTH_LONG).show();
                    resolver.delete(AllBookListColumns.CONTENT_URI, "book_path = ?", new String[]{book.getBookPath()});
                    removeItem(pos);
                    notifyDataSetChanged();
                    if (!changed) changed = true;
                    if (eventListener != null && items.size() == 0) {
                        eventListener.onListEmpty();
                    }
                } else {
                    // An existing file is also removed from this list before ReadActivity starts.
                    // Because book was read before removal, the intent carries the right record.
                    removeItem(pos);
                    notifyDataSetChanged();
                    if (!changed) changed = true;
                    Intent intent = new Intent(context, ReadActivity.class);
                    intent.putExtra("txt_info", book);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (eventListener != null && items.size() == 0) {
                        eventListener.onListEmpty();
                    }
                }
            }
        } else if(items.get(pos) instanceof  BookDetail){
            // Summary rows pass their position and BookDetail to clickListener.
            if(clickListener != null){
                clickListener.onClick(v, pos, items.get(pos));
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        // In view mode a long press enters selection mode with the pressed row already selected.
        // In selection mode it returns to view mode and drops the selection.
        if (mode == MODE_VIEW) {
            mode = MODE_SELECTION;
            if(selected == null) {
                selected = new ArrayList();
            } else {
                selected.clear();
            }
            selected.add(position);
        } else {
            mode = MODE_VIEW;
            selected.clear();
        }
        if (modeListener != null) {
            modeListener.onModeChanged(mode);
        }
        notifyDataSetChanged();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchListener != null) {
            touchListener.onItemTouch(v, event);
        }
        // Returning false leaves the touch unconsumed, so click and long-press detection still
        // run.
        return false;
    }
}
