package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.photovideo;

import android.util.SparseIntArray;
import android.view.View;

import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.views.image_zhukov.ZhukovViewHolder;

/**
 * Base for one cell of the photo/video grid. Subclasses pass their own maxNumCells and react to
 * progress calls only for the attach they currently hold.
 */
abstract class MsgPartHolder extends ZhukovViewHolder {
    public MsgPartHolder(View itemView, int maxNumCells) {
        super(itemView, maxNumCells);
    }

    /** Обновить скругление углов */
    public abstract void updateCornerRadius(int radius);

    /** Показать прогресс для аттача с заданным id */
    public abstract void showProgress(int attachLocalId, int value, int max);
    /** Скрыть прогресс для аттача с заданным id */
    public abstract void hideProgress(int attachLocalId);

    /** Забиндить данные на холдер */
    public abstract void bind(Msg msg, FwdMsg nestedMsg, Attach attach, SparseIntArray progressValues, SparseIntArray progressMaxValues, AdapterListener listener);
}
