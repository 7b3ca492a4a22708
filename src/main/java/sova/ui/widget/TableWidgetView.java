/*
 * Lays out a table widget as an Android TableLayout under the title row that TitledWidgetView
 * supplies. onWidgetClick either rebuilds every row and cell or, when the header and row counts
 * still match the cached views, rebinds text, links and images into the views it already has.
 * Three caches stay in step with the table's children: per-column align and weight (headers), the
 * header TextViews (headerViews), and the body cells of each row (rowViews). createCell builds
 * cells, createRowParams sizes them, and bindCell fills them for both paths.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.vk.core.ui.Font;
import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.x.api.widget.Widget;
import sova.x.api.widget.WidgetTable;

public final class TableWidgetView extends TitledWidgetView {

    /**
     * One shared params instance serves every header and body row: full width, height from the
     * content.
     */
    private static final TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Used both as the on-screen size of a first-column icon and as the width passed to
     * findClosestByWidth when choosing an image.
     */
    private static final int iconSize = me.brasavel.appkit.utils.Dimens.dp(24);

    private final TableLayout table;
    /**
     * Align string and weight for each column, kept even when the header row is hidden, because
     * body cells take their layout from here; a row's items beyond this list's size get no cell.
     */
    private final List<Pair<String, Float>> headers = new ArrayList<>();
    private final List<TextView> headerViews = new ArrayList<>();
    /**
     * Row index to that row's cell views in column order; the first entry is the LinearLayout that
     * wraps the icon and text.
     */
    private final SparseArray<List<View>> rowViews = new SparseArray<>();

    public TableWidgetView(Context context) {
        this(context, null);
    }

    private TableWidgetView(Context context, @Nullable AttributeSet attrs) {
        this(context, null, 0);
    }

    private TableWidgetView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        table = new TableLayout(context);
        table.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        table.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider_widget));
        table.setPadding(me.brasavel.appkit.utils.Dimens.dp(10), 0, me.brasavel.appkit.utils.Dimens.dp(10), me.brasavel.appkit.utils.Dimens.dp(8));
        table.setShowDividers(SHOW_DIVIDER_MIDDLE);
        table.setDividerPadding(me.brasavel.appkit.utils.Dimens.dp(6));
        // Shrinking all columns keeps a long single-line cell from pushing the table past its
        // width; the text is ellipsized instead.
        table.setShrinkAllColumns(true);
        addView(table);
    }

    @Override
    public final void onWidgetClick(Widget widget) {
        super.onWidgetClick(widget);

        final WidgetTable model = (WidgetTable)widget;

        // A rebuild is needed when the cached header cells or row count no longer match the model,
        // or when the header is now hidden but header views remain; otherwise the existing views
        // are rebound below.
        if(headerViews.size() != model.getHeadRow().size() || rowViews.size() != model.getRows().size()
                || (!model.isHeadRowVisible() && !headerViews.isEmpty())) {
        	// All four caches are cleared together so they stay aligned with the table's children,
        	// which the rebind branch indexes by position.
        	table.removeAllViews();
            headerViews.clear();
            rowViews.clear();
            headers.clear();

            final Context context = getContext();
            // Column 0 stretches to take spare width unless the model pins the first column.
            table.setColumnStretchable(0, !model.isFirstColumnFixed());

            if(model.isHeadRowVisible()) {
                final TableRow header = new TableRow(context);
                header.setLayoutParams(rowLayoutParams);
                for(WidgetTable.HeadRowItem item : model.getHeadRow()) {
                    final TextView view = createCell(context, createRowParams(item.getWeight()), item.getAlign(), true, true);
                    header.addView(view);

                    {
                        headerViews.add(view);
                        headers.add(Pair.create(item.getAlign(), item.getWeight()));
                    }

                    bindCell(view, item.getText(), null, null, false, true);
                }
                table.addView(header);
            } else {
                for(WidgetTable.HeadRowItem item : model.getHeadRow()) {
                    headers.add(Pair.create(item.getAlign(), item.getWeight()));
                }
            }

            List<WidgetTable.Row> rows = model.getRows();
            // True when any cell has an image; passed to bindCell so first-column rows without one
            // keep an empty icon slot instead of collapsing it.
            final boolean someoneHasImages = model.hasImages();
            for(int r = 0; r < rows.size(); r++) {
                WidgetTable.Row row = rows.get(r);
                TableRow item = new TableRow(context);
                item.setLayoutParams(rowLayoutParams);

                List<View> cells = new ArrayList<>();
                List<WidgetTable.RowItem> rowItems = row.getItems();
                for(int i = 0; i < rowItems.size(); i++) {
                    // Extra items are dropped: a row of 4 items under 3 columns gets 3 cells.
                    if(i >= headers.size()) break;

                	final ImageSize size;
                    final WidgetTable.RowItem cell = rowItems.get(i);
                    final Pair<String, Float> prop = headers.get(i);
                    final View inflated;
                    if(i == 0) {
                        // the first column also holds an optional image in front of the text
                        final TableRow.LayoutParams params = createRowParams(prop.second);
                        final String align = prop.first;
                        final LinearLayout layout;
                        final VKImageView view;
                        final TextView textView;
                        LinearLayout.LayoutParams imParams;
                        {
                            view = new RoundedImageView(context);
                            imParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                            imParams.setMargins(0, 0, me.brasavel.appkit.utils.Dimens.dp(8), 0);
                            view.setLayoutParams(imParams);
                            // The image1 and text1 ids let bindCell find the icon and text inside
                            // this composite cell.
                            view.setId(R.id.image1);
                        }
                        {
                            // Left unpadded because the wrapping layout already gives 6dp of left
                            // padding.
                            textView = createCell(context, params, align, false, false);
                            textView.setId(R.id.text1);
                        }
                        {
                            layout = new LinearLayout(context);
                            layout.setPadding(me.brasavel.appkit.utils.Dimens.dp(6), 0, 0, 0);
                            layout.setGravity(Gravity.CENTER_VERTICAL);
                            layout.setLayoutParams(params);
                            layout.setOrientation(HORIZONTAL);
                            layout.addView(view);
                            layout.addView(textView);
                        }
                        inflated = layout;
                    } else {
                        inflated = createCell(context, createRowParams(prop.second), prop.first, false, true);
                    }
                    item.addView(inflated);

                    {
                        if(cell.hasImage()) {
                            size = cell.getImage().findClosestByWidth(iconSize);
                        } else {
                            size = null;
                        }
                        // cells holds the same view that was added to the row, so a later rebind
                        // reaches it through rowViews.
                        cells.add(inflated);
                    }
                    bindCell(inflated, cell.getText(), size, cell.getUrl(), someoneHasImages, false);
                }

                rowViews.put(r, cells);
                table.addView(item);
            }
        } else {
            // Rebind path: the counts match, so the header and row views can be indexed directly
            // by position.
            table.setColumnStretchable(0, !model.isFirstColumnFixed());

            for(int i = 0; i < headerViews.size(); i++) {
                final TextView view = headerViews.get(i);
                bindCell(view, model.getHeadRow().get(i).getText(), null, null, false, true);
            }
            final List<WidgetTable.Row> rows = model.getRows();
            final boolean someoneHasImages = model.hasImages();
            // rows.get(r) is safe here because the rebuild condition guarantees rowViews and the
            // model's rows have the same size.
            for(int r = 0; r < rowViews.size(); r++) {
                final WidgetTable.Row row = rows.get(r);
                final List<View> cells = rowViews.valueAt(r);
                final List<WidgetTable.RowItem> rowItems = row.getItems();
                // Runs over the cells built earlier, at most one per column, so items added to a
                // row since then get no cell.
                for(int i = 0; i < cells.size(); i++) {
                    final View cell = cells.get(i);
                    if(i >= rowItems.size()) {
                        // A row with fewer items than before leaves its remaining cells empty.
                        bindCell(cell, null, null, null, someoneHasImages, false);
                        continue;
                    }
                    final WidgetTable.RowItem cellInfo = rowItems.get(i);
                	final ImageSize size;

                	if(cellInfo.hasImage()) {
                        size = cellInfo.getImage().findClosestByWidth(iconSize);
                    } else {
                        size = null;
                    }

                    bindCell(cell, cellInfo.getText(), size, cellInfo.getUrl(), someoneHasImages, false);
                }
            }
        }
    }

    /**
     * A zero weight gives a content-wrapped column; any other weight sets width 0 so the weight
     * shares out spare space, e.g. weights 1 and 2 give a third and two thirds. Every cell is 34dp
     * tall.
     */
    private static TableRow.LayoutParams createRowParams(float weight) {
        return new TableRow.LayoutParams(weight == 0 ? TableRow.LayoutParams.WRAP_CONTENT : 0, me.brasavel.appkit.utils.Dimens.dp(34), weight);
    }

    /**
     * medium selects the medium typeface used for header cells; padded adds 6dp on both sides.
     * Unknown align strings fall through to left alignment.
     */
    private static TextView createCell(Context context, TableRow.LayoutParams params, String align, boolean medium, boolean padded) {
        final TextView cell = new TextView(context);
        if(medium) {
            cell.setTypeface(Font.Medium.getTypeface());
        }
        cell.setSingleLine();
        cell.setTextSize(12);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setTextColor(context.getResources().getColor(R.color.cool_grey));
        if(padded) {
            cell.setPadding(me.brasavel.appkit.utils.Dimens.dp(6), 0, me.brasavel.appkit.utils.Dimens.dp(6), 0);
        }
        cell.setLayoutParams(params);

        switch(align) {
            case "center": cell.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL); break;
            case "right": cell.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); break;
            case "left":
            default: cell.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        return cell;
    }

    /**
     * Plain TextView cells are filled directly; any other view is taken to be the first-column
     * layout, and its icon and text are found by id. Text colour is cool_grey for header cells,
     * header_blue when a link is present and dark_grey otherwise.
     */
    private static void bindCell(View cell, String text, final ImageSize image, String link, boolean defaultHasImage, boolean isBold) {
        boolean isSimpleCell = cell instanceof TextView;
        final VKImageView imageCell;
        {
            if(isSimpleCell) {
                imageCell = null;
            } else {
                imageCell = (VKImageView) cell.findViewById(R.id.image1);
            }
        }

        final TextView textCell = isSimpleCell ? (TextView) cell : (TextView) cell.findViewById(R.id.text1);

        textCell.setText(text);
        textCell.setTextColor(isBold ? textCell.getContext().getResources().getColor(R.color.cool_grey) : TextUtils.isEmpty(link) ? textCell.getContext().getResources().getColor(R.color.dark_grey) : textCell.getContext().getResources().getColor(R.color.header_blue));

        // Views are reused when rebinding, so a cell that no longer has a link must lose its old
        // click handler and highlight background.
        if(TextUtils.isEmpty(link)) {
            cell.setOnClickListener(null);
            cell.setBackground(null);
        } else {
            // link
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    openLink(v.getContext(), link);
                }
            });
            cell.setBackgroundResource(R.drawable.highlight_post);
        }

        if(imageCell != null) {
            // keep the image space when other rows have images so the columns stay aligned
            if(image == null) {
                imageCell.setVisibility(defaultHasImage ? INVISIBLE : GONE);
            } else {
                imageCell.setVisibility(VISIBLE);
            }
            // Clearing the bitmap stops a reused icon from showing the previous row's image.
            if(image == null) {
                imageCell.setImageBitmap(null);
            } else {
                imageCell.load(image.getUrl());
            }
        }
    }

    /**
     * Icon view whose corners are rounded by 2dp through the image hierarchy's rounding params.
     */
    private static final class RoundedImageView extends VKImageView {

        public RoundedImageView(Context context) {
            super(context);
            getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius((float) me.brasavel.appkit.utils.Dimens.dp(2)));
        }
    }
}
