/*
 * Lets the user pick a photo from the camera or the gallery, add a comment and upload both as a
 * multipart POST. takePhoto and the gallery button start activities whose results come back in
 * onActivityResult, which shows the image and calls photoReady to keep the path and enable
 * sharing. The share button shows a blocking progress dialog and runs envoyerPhoto on a new
 * thread. Its 0/1 result goes through handler, which dismisses the dialog and shows a toast on the
 * UI thread. A path passed as the "lastPhoto" extra is displayed, but sharing stays disabled until
 * photoReady runs.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendPhotoActivity extends SherlockActivity {

    /**
     * Request codes that tell the two onActivityResult sources apart.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int TAKE_PICTURE = 2;
    /**
     * URI of the file the camera writes to; kept in saved state because the result is read after
     * the camera returns.
     */
    private Uri imageUri;
    private String lastPhoto;
    private ImageButton shareButton;
    private ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so handleMessage runs there; msg.what 0 means
     * failure and any other value success.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            CharSequence text;
            if (msg.what == 0) {
                text = getResources().getString(R.string.send_error);
            } else {
                text = getResources().getString(R.string.send_valid);
            }
            Context context = getApplicationContext();

            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    };

    /**
     * A disabled button also gets a gray version of its icon, so it looks inactive.
     */
    public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
        item.setEnabled(enabled);
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
        item.setImageDrawable(icon);
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;

        // mutate() gives this drawable its own state, so the gray filter does not tint other
        // drawables loaded from the same resource.
        Drawable res = drawable.mutate();
        // SRC_IN keeps the icon's alpha and replaces its colors with gray, which leaves a flat
        // gray silhouette.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    public void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera always writes to the same file on external storage, overwriting the previous
        // shot.
        File photo = new File(Environment.getExternalStorageDirectory(),  "twitticamp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    public void photoReady(String picturePath){
        findViewById(R.id.editCommentPhoto).setVisibility(View.VISIBLE);
        findViewById(R.id.gallery_info).setVisibility(View.GONE);

        setImageButtonEnabled(this, true, shareButton, R.drawable.ic_action_share);
        lastPhoto = picturePath;
    }

    /**
     * Called off the main thread. Returns 1 on success and also when no photo is set, and 0 on any
     * Throwable or error status.
     */
    public int envoyerPhoto(String comment) throws Exception {
        boolean erreur = false;
        if (lastPhoto == null){
            return 1;
        }
        try {
            File file = new File(lastPhoto);

            // Files over 2,500,500 bytes are scaled down before upload; smaller ones are sent as
            // they are.
            final long taille = 2500500L;
            if (file.length() > taille) {
                Bitmap photo = BitmapFactory.decodeFile(lastPhoto);
                int newWidth = 0;
                int newHeight = 0;
                int inWidth = photo.getWidth();
                int inHeight = photo.getHeight();
                int fWidth = 960;
                int fHeight = 960;
                // The longer side becomes 960 and the other keeps the ratio with integer division:
                // 4000x3000 gives 960x720, 3000x4000 gives 720x960, and a square goes to the else
                // branch as 960x960.
                if (inWidth > inHeight) {
                    newWidth = fWidth;
                    newHeight = inHeight * fWidth / inWidth;
                } else {
                    newHeight = fHeight;
                    newWidth = inWidth * fHeight / inHeight;
                }

                Bitmap scaledphoto = Bitmap.createScaledBitmap(photo, newWidth, newHeight, false);
                photo.recycle();

                // The resized image is written at JPEG quality 95 to a fixed file that replaces
                // the previous one.
                String path = Environment.getExternalStorageDirectory() + "/twitticamp_resize.jpg";
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(path);
                    scaledphoto.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try{
                        out.close();
                    } catch(Throwable ignore) {}
                }

                // lastPhoto now points to the resized file, so a later send reuses it, and it is
                // resized again only if it is still over the limit.
                lastPhoto = path;
                file = new File(lastPhoto);
                scaledphoto.recycle();
            }

            InputStream is = new FileInputStream(file);

            HttpClient httpClient = new DefaultHttpClient();

            // The endpoint is the base URL followed directly by the device cookie.
            String s_url = String.format(MyGlobals.URL_Query_Json_Photo+"%s",MyGlobals.cookie);
            HttpPost postRequest = new HttpPost(s_url);

            // The whole file is read into memory and the stream closed before the body is built
            // from the byte copy.
            byte[] data = IOUtils.toByteArray(is);
            is.close();
            InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(data), "image_file");

            StringBody sb1;

            sb1 = new StringBody(comment, Charset.forName("UTF-8"));

            // Browser-compatible mode with UTF-8 keeps the file name and the comment text in that
            // charset.
            MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
            multipartContent.addPart("image_file", isb);
            multipartContent.addPart("comment", sb1);

            postRequest.setEntity(multipartContent);

            HttpResponse res = httpClient.execute(postRequest);

            // The response body is read but not examined. Success means no exception was thrown
            // and the status is 2xx.
            Reader in = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            int charsRead;
            char[] buf = new char[10000];
            while ((charsRead = in.read(buf)) >= 0)
                builder.append(buf, 0, charsRead);
            in.close();
            httpClient.getConnectionManager().shutdown();
            // Integer division keeps the status class: 201/100 = 2 counts as success, 404/100 = 4
            // as an error.
            erreur = res.getStatusLine().getStatusCode() / 100 != 2;


        } catch (Throwable e) {
            e.printStackTrace();
            erreur = true;
        }
        return (erreur) ? 0 : 1;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.users_photo_gallery);
        if (icicle != null) {
            imageUri = icicle.getParcelable("imageUri");
        }


        // Cleared first so only an explicit extra preselects a photo.
        lastPhoto = null;
        Bundle extra = getIntent().getExtras();
        if (extra != null){
            lastPhoto = extra.getString("lastPhoto");
        }

        if (lastPhoto != null){
            ImageView image =(ImageView) findViewById(R.id.photo_prise);
            Bitmap bm = BitmapFactory.decodeFile(lastPhoto);
            image.setImageBitmap(bm);
        }

        // The comment field appears only once photoReady has a photo.
        findViewById(R.id.editCommentPhoto).setVisibility(View.GONE);

        ImageButton slideShow = (ImageButton) findViewById(R.id.btn_gallerySlideshow);
        slideShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampDroidApp.getAppContext(), GalleryActivity.class);
                startActivity(intent);
            }
        });

        ImageButton TakePicture = (ImageButton) findViewById(R.id.btn_galleryCamera);
        TakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        ImageButton galleryPicture = (ImageButton) findViewById(R.id.btn_galleryPicture);
        galleryPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);

            }
        });

        shareButton = (ImageButton) findViewById(R.id.btn_galleryShare);
        // Starts disabled and gray; photoReady enables it.
        setImageButtonEnabled(this, false, shareButton, R.drawable.ic_action_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    progressDialog = ProgressDialog.show(SendPhotoActivity.this, "", getResources().getString(R.string.progress), true, false);
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The comment is read when the thread runs, so it is the text at
                                // the moment of sending.
                                EditText mEdit   = (EditText)findViewById(R.id.editCommentPhoto);
                                int erreur = envoyerPhoto(mEdit.getText().toString());
                                // The return value becomes msg.what, which picks the error or
                                // success toast.
                                handler.sendEmptyMessage(erreur);
                            } catch (Throwable e) {
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK)
        {
            Uri selectedImage = imageUri;
            // Notifies observers of this URI that the camera wrote new content.
            getContentResolver().notifyChange(selectedImage, null);
            ImageView imageView = (ImageView) findViewById(R.id.imageViewGallery);
            ContentResolver cr = getContentResolver();
            Bitmap bitmap;
            try {
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                Toast.makeText(SendPhotoActivity.this, "Failed to load", Toast.LENGTH_SHORT).show();
            }

            String mPath = selectedImage.toString().replaceFirst("file:///", "/");
            photoReady(mPath);
        }

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            // The MediaStore DATA column gives the image's file path on disk.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            ImageView imageView = (ImageView) findViewById(R.id.imageViewGallery);
            imageView.setImageBitmap(BitmapFactory.decodeFile(picturePath));
            // An image with no file path, such as a remote one, cannot be sent.
            if (picturePath != null) photoReady(picturePath);
            else Toast.makeText(SendPhotoActivity.this, "Failed to load", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for onActivityResult, should this screen be recreated while the camera is open.
        outState.putParcelable("imageUri", imageUri);
    }

}
