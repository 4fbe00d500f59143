/*
 * Shows one page of a cut in the reader as a Fresco image. newInstance stores the image URL in the
 * fragment's arguments, and onCreateView reads it back to build the image request, so the URL
 * survives the fragment being recreated by the system.
 */
package veldanor.net.cut.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veldanor.net.cut.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * 阅读界面的单页，显示一张剪接图片
 */
public class SlidePageFragment extends Fragment {
    private static final String IMAGE_URL = "image_url";

    public static SlidePageFragment newInstance(String url) {
        SlidePageFragment fragment = new SlidePageFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_slide_page, container, false);
        SimpleDraweeView imageView = view.findViewById(R.id.fragment_slide_page_image);
        // Only images already in the cache are shown, as on the cover screen.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(getArguments().getString(IMAGE_URL)))
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE).build();
        // With DISK_CACHE as the lowest permitted level, an image found in neither the memory nor
        // the disk cache is not fetched from the network and the view stays empty. Passing the old
        // controller lets Fresco reuse it if the view already had one.
        imageView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setOldController(imageView.getController()).build());
        return view;
    }
}
