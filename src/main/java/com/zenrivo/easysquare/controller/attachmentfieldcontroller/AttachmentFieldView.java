package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;
import com.zenrivo.easysquare.data.forms.AttachedFile;

import java.util.List;

/**
 * What the attachment presenter drives: the rows of attached files, with remove buttons only when
 * allowed, and whether the add icon appears.
 */
public interface AttachmentFieldView extends EsqFieldView {

    void updateFiles(List<AttachedFile> files, boolean canRemove);

    void updateAddIconState(boolean canAdd);
}
