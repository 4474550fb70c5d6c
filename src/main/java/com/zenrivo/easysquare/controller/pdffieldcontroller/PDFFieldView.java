/*
 * The calls a presenter makes on a PDF field's view: fill it with page images given as file paths,
 * and show or hide the download icon and the spinner.
 */
package com.zenrivo.easysquare.controller.pdffieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

import java.util.List;

/**
 * The view of a PDF field: its pages as images. The presenter observes permissions with it, so
 * an implementation must also be a LifecycleOwner.
 */
public interface PDFFieldView extends EsqFieldView {

    void initPDFStream(List<String> pdfImages, boolean isFullScreen, int height);

    void updateDownloadIconState(boolean visible);

    void updateSpinnerViewState(boolean visible);
}
