/*
 * Downloads the previewed file through the group service on the fragment's async queue in
 * onViewCreated, then picks one view for it by the MIME type argument and makes that view visible.
 * The three arguments stored by newInstance are the input: the id and name drive the download, the
 * name also gives the title and the fallback text, and the MIME type picks the view. The views
 * looked up in onCreateView are shared by the later steps, so every step after the download relies
 * on onCreateView having run first. An IOException while showing falls back to the file name, and
 * a failed download goes to FragmentErrorHandler.
 */
package com.pelsatix.messenger.view.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.FileRelation;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ScaleImageView;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.SystemServices;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shows a file sent in a talk or a room. The file is fetched through the file cache first; then an
 * image is shown zoomable, a text file as text, a PDF page by page and a video with playback
 * controls. Any other type shows its file name.
 */
public class PreviewFragment extends BaseFragment {

    private static final TaggedLogger LOG = TaggedLogger.forClass(PreviewFragment.class);

    /**
     * Bundle keys written by newInstance and read back by onViewCreated, getTitleText, showFile
     * and showFileName.
     */
    private static final String ARG_FILE_ID = "fileId";

    private static final String ARG_FILE_NAME = "fileName";

    private static final String ARG_MIME_TYPE = "mimeType";

    private View progressBar;

    private ScaleImageView imageView;

    private TextView textView;

    /**
     * Receives one ImageView per PDF page, appended in page order by showPdfPages.
     */
    private LinearLayout pageList;

    private VideoView videoView;

    /**
     * The values go into the fragment arguments rather than fields, so they are still there when
     * the system re-creates the fragment; any of them may be null.
     */
    public static PreviewFragment newInstance(String fileId, String fileName, String mimeType) {
        Bundle args = new Bundle();
        args.putString(ARG_FILE_ID, fileId);
        args.putString(ARG_FILE_NAME, fileName);
        args.putString(ARG_MIME_TYPE, mimeType);
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_muc, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        imageView = view.findViewById(R.id.imageViewContent);
        textView = view.findViewById(R.id.text);
        pageList = view.findViewById(R.id.container);
        videoView = view.findViewById(R.id.videoView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String fileId = getArguments().getString(ARG_FILE_ID);
        final String fileName = getArguments().getString(ARG_FILE_NAME);
        // The download runs as a Callable on the async queue, and the listeners chained below
        // react to its outcome.
        getAsyncQueue().submit(new Callable<FileRelation>() {
            @Override
            public FileRelation call() throws Exception {
                return getGroupService().downloadFile(fileId, fileName);
            }
        }).addResultListener(new ResultListener<FileRelation>() {
            @Override
            public void onResult(FileRelation entry) {
                // A result that arrives after the view is gone is dropped.
                if (getView() == null) {
                    return;
                }
                // The cache stores the file under its own name in the app's files directory.
                File file = SystemServices.getFilesDirFile(getContext(), entry.getTitle());
                try {
                    showFile(file);
                } catch (IOException e) {
                    LOG.error("Could not show the file.", e);
                    // A file that cannot be read still leaves its name on screen instead of an
                    // empty page.
                    showFileName();
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The isPlaying check skips the call when no video was started or playback has ended.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow pops this preview off the back stack; any other item goes to the
            // default handling.
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTitleText() {
        String fileName = getArguments().getString(ARG_FILE_NAME);
        // A missing name gives an empty title instead of null.
        return fileName == null ? "" : fileName;
    }

    private void showFile(File file) throws IOException {
        // Bundle.getString with a default also returns "" when null was stored, so a null MIME
        // type reaches the final branch; "image/" and "video/" match any subtype, while text and
        // PDF need an exact match.
        String mimeType = getArguments().getString(ARG_MIME_TYPE, "");
        if (mimeType.startsWith("image/")) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The screen's pixel size is passed as the decode target; a null result means the file
            // could not be decoded as an image.
            Bitmap bitmap = BitmapUtils.decodeSampledFile(file.getPath(), metrics.widthPixels, metrics.heightPixels);
            if (bitmap == null) {
                showFileName();
                return;
            }
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(mimeType)) {
            // The whole file is read into the text view at once.
            textView.setText(StringUtils.readTextFile(file));
            textView.setVisibility(View.VISIBLE);
        } else if (MimeTypeUtils.MimeType.PDF.getValue().equals(mimeType)) {
            showPdfPages(file);
        } else if (mimeType.startsWith("video/")) {
            MediaController controller = new MediaController(getContext());
            // Anchoring the controller to the video view places its playback bar over the video;
            // playback starts right away.
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoPath(file.getPath());
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
        } else {
            showFileName();
        }
    }

    /**
     * Each page is drawn on white at the width of the screen, one image under the other.
     */
    private void showPdfPages(File file) throws IOException {
        // Every page is scaled to this width, and its height follows from the page's own
        // proportions.
        int width = getResources().getDisplayMetrics().widthPixels;
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(descriptor);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Multiplying before dividing keeps precision: a 612 by 792 page at width 1080
                // gives 1080 * 792 / 612 = 1397 after integer division.
                int height = width * page.getHeight() / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A new bitmap is transparent; filling it white first gives the page a paper
                // background wherever the PDF draws nothing.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next openPage call.
                page.close();
                ImageView pageView = new ImageView(getContext());
                // Keeps each page's aspect ratio when the image view is laid out.
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pageList.addView(pageView);
            }
        } finally {
            // The renderer stays null when its constructor throws, as with a damaged file, and the
            // descriptor is still closed in that case.
            if (renderer != null) {
                renderer.close();
            }
            descriptor.close();
        }
    }

    private void showFileName() {
        // Shows the argument name for unknown types, undecodable images and read errors.
        textView.setText(getArguments().getString(ARG_FILE_NAME));
        textView.setVisibility(View.VISIBLE);
    }
}
