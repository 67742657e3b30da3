/*
 * Builds a new wrong-question entry, or edits an existing one, from camera photos, answer photos,
 * an answer text and a remark, then passes the collected data to WrongSubjectActivity. Each
 * question is an ImagePair of an original and a processed photo; each answer is a pair with only
 * an original. New and reprocessed photos arrive as broadcasts from the camera and image-handling
 * screens. They are added to questionPairs or answerPairs, redrawn, and uploaded on a two-thread
 * executor once an upload token has been fetched. Pressing next uploads every image still lacking
 * a remote URL; after the last success, startSubmit packs the URLs and texts into ContentValues.
 * onCreate creates the lists before registering the receiver, and onDestroy unregisters it and
 * shuts the pool down.
 */
package edu.evbetra.wrongbook.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import edu.evbetra.library.update.ImageUtils;
import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.library.update.UriUtils;
import edu.evbetra.library.view.MessageDialog;
import edu.evbetra.library.view.imagewatcher.ImageWatcherHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.model.Action;
import edu.evbetra.wrongbook.model.input.GetUploadTokenInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput;
import edu.evbetra.wrongbook.model.output.QiniuTokenOutput;
import edu.evbetra.wrongbook.utils.ThreadUtils;
import edu.evbetra.wrongbook.widget.WrongImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrongEditActivity extends BaseActivity {
    /**
     * Broadcast actions this screen listens for. Each is also passed as the "action" extra to the
     * camera or image-handling screen it starts.
     */
    private static final String ACTION_CAMERA_TAKE = "edu.evbetra.wrongbook.activity.WrongEditActivity.cameraTake";
    private static final String ACTION_HANDLE_IMAGE = "edu.evbetra.wrongbook.activity.WrongEditActivity.handleImage";
    private static final String ACTION_ANSWER_IMAGE = "edu.evbetra.wrongbook.activity.WrongEditActivity.answerImage";
    /**
     * Route an upload result: QUESTION completions reach onUploadResult and may lead to a submit,
     * while ANSWER completions reach onAnswerUploadResult.
     */
    private static final int WHAT_UPLOAD_IMAGE_QUESTION = 101;
    private static final int WHAT_UPLOAD_IMAGE_ANSWER = 103;

    /**
     * handleContainer shows the processed question photos, imageContainer their originals, and
     * answerContainer the answer photos; all three are emptied in onPause and rebuilt in onResume.
     */
    private LinearLayout imageContainer, handleContainer;
    private LinearLayout answerContainer;
    private TextView answerText, remarkText;
    private View answerTakeButton, imageTakeButton;

    /**
     * Every question pair has both images and every answer pair has a null doneImage, which is how
     * isSingleImage tells them apart when deleting or reprocessing.
     */
    private List<ImagePair> questionPairs;
    private List<ImagePair> answerPairs;

    /**
     * ADD or EDIT. It decides whether startSubmit sends the question's id fields, and it is
     * replaced by an action handed back when WrongSubjectActivity is cancelled.
     */
    private Action action;
    /**
     * The question loaded for editing, null when adding; hasUnsavedChanges compares the current
     * state against its stored strings.
     */
    private CustomQuestionOutput.QuestionData questionData;

    /**
     * Empty until requestUploadToken succeeds, and reset to empty when that request fails; uploads
     * are queued only while it is non-empty.
     */
    private String uploadToken;
    /**
     * Fixed pool of two threads, created in onCreate and shut down and cleared in onDestroy.
     */
    private ExecutorService uploadExecutor;

    /**
     * Viewer returned by ImageUtils.showImageViewer; back presses go to it while it is showing.
     */
    private ImageWatcherHelper imageViewerDialog;

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CAMERA_TAKE);
        filter.addAction(ACTION_HANDLE_IMAGE);
        filter.addAction(ACTION_ANSWER_IMAGE);
        // RESULT_PERMISSION is given as the broadcast permission, so only senders holding that
        // permission reach actionReceiver.
        registerReceiver(actionReceiver, filter, RESULT_PERMISSION, null);
    }

    /**
     * Turns broadcasts into list changes: a new question pair, a reprocessed current pair, or a
     * new answer pair. Each change is redrawn and then uploaded in the background.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent data) {
            switch (data.getAction()) {
                case ACTION_CAMERA_TAKE: {
                    String capturedImage = data.getStringExtra("originImage");
                    String doneImage = data.getStringExtra("doneImage");
                    // Both paths are required; a broadcast missing either one is ignored.
                    if(!TextUtils.isEmpty(capturedImage) && !TextUtils.isEmpty(doneImage)) {
                        WrongImageView.ImageData img = new WrongImageView.ImageData();
                        img.localPath = capturedImage;
                        WrongImageView.ImageData handleImg = new WrongImageView.ImageData();
                        handleImg.localPath = doneImage;
                        ImagePair pair = new ImagePair(img, handleImg);
                        // The pair is added and drawn before its upload starts, so the new
                        // thumbnails show the local files straight away.
                        questionPairs.add(pair);
                        refreshQuestionViews();
                        uploadPair(pair);
                    }
                    break;
                }
                case ACTION_HANDLE_IMAGE:
                    // currentPair is set when a processed question thumbnail is tapped; until then
                    // this broadcast has no target.
                    if(currentPair != null) {
                        String newImg = data.getStringExtra("doneImage");
                        String originImg = data.getStringExtra("originImage");
                        if(!TextUtils.isEmpty(newImg)) {
                            currentPair.doneImage.localPath = newImg;
                            // Clearing remoteUrl marks the image as changed, so UploadThread
                            // uploads the new file and submitIfAllUploaded waits for it.
                            currentPair.doneImage.remoteUrl = "";
                            // The original is replaced only when the broadcast carries one;
                            // otherwise its old file and URL stay.
                            if(!TextUtils.isEmpty(originImg)) {
                                currentPair.originImage.localPath = originImg;
                                currentPair.originImage.remoteUrl = "";
                            }
                            uploadPair(currentPair);
                            if(currentPair.isSingleImage()) {
                                refreshAnswerViews();
                            } else {
                                refreshQuestionViews();
                            }
                        }
                    }
                    break;
                case ACTION_ANSWER_IMAGE: {
                    String ansImage = data.getStringExtra("originImage");
                    if(!TextUtils.isEmpty(ansImage)) {
                        WrongImageView.ImageData img = new WrongImageView.ImageData();
                        img.localPath = ansImage;
                        ImagePair pair = new ImagePair(img);
                        answerPairs.add(pair);
                        refreshAnswerViews();
                        uploadPair(pair);
                    }
                    break;
                }
            }

        }
    };

    /**
     * Without a token, this fetches one, and requestUploadToken calls back here with the same
     * pair. With a token, it queues the original and, for question pairs only, the processed
     * image, each as its own UploadThread. Results take the answer route, so these background
     * uploads only fill remoteUrl and never start a submit.
     */
    private void uploadPair(ImagePair pair) {
        if(TextUtils.isEmpty(uploadToken)) {
            requestUploadToken(pair);
        } else {
            List<WrongImageView.ImageData> images = new ArrayList<>();
            images.add(pair.originImage);
            if(!pair.isSingleImage()) {
                //answer not need to handle image
                images.add(pair.doneImage);
            }
            uploadImages(images, WHAT_UPLOAD_IMAGE_ANSWER);
        }
    }

    /**
     * Rebuilds pairs from a question's URLs and does nothing for null. Pairs are matched index by
     * index only up to the shorter list: 3 question images and 2 handled images give 2 pairs, and
     * an empty list on either side gives no question pairs.
     */
    private void fillQuestion(CustomQuestionOutput.QuestionData questionData) {
        if(questionData != null) {
            this.questionData = questionData;
            if(questionData.getQuestionImages().size() > 0 && questionData.getHandledImages().size() > 0) {
                int len = Math.min(questionData.getQuestionImages().size(), questionData.getHandledImages().size());
                WrongImageView.ImageData image;
                WrongImageView.ImageData handleImage;
                for(int i = 0; i < len; i++) {
                    image = new WrongImageView.ImageData();
                    image.remoteUrl = questionData.getQuestionImages().get(i);
                    handleImage = new WrongImageView.ImageData();
                    handleImage.remoteUrl = questionData.getHandledImages().get(i);
                    ImagePair pair = new ImagePair(image, handleImage);
                    questionPairs.add(pair);
                }
                refreshQuestionViews();
            }

            // Answer images are read only when answer_img is present. Each text is shown only when
            // non-empty; otherwise its view is left as it was.
            if(questionData.answer_img != null) {
                for(String img: questionData.getAnswerImages()) {
                    WrongImageView.ImageData answerImage = new WrongImageView.ImageData();
                    answerImage.remoteUrl = img;
                    ImagePair pair = new ImagePair(answerImage);
                    answerPairs.add(pair);
                }
                refreshAnswerViews();
            }
            if(!TextUtils.isEmpty(questionData.answer_text)) {
                answerText.setText(questionData.answer_text);
                answerText.setVisibility(View.VISIBLE);
            }
            if(!TextUtils.isEmpty(questionData.remark_text)) {
                remarkText.setText(questionData.remark_text);
                remarkText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 3 is the answer-text editor, 4 the remark editor, and 6
        // WrongSubjectActivity. A successful subject step finishes this screen whether or not it
        // returned data.
        if(resultCode == RESULT_OK && data != null) {
            String text;
            switch (requestCode) {
                case 3:
                    text = data.getStringExtra("resultData");
                    answerText.setText(text);
                    answerText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    text = data.getStringExtra("resultData");
                    remarkText.setText(text);
                    remarkText.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    finish();
                    break;
            }
        } else if(resultCode == RESULT_OK && requestCode == 6) {
            finish();
        } else if(resultCode == RESULT_CANCELED && data != null) {
            if(data.hasExtra("action")) {
                action = (Action) data.getSerializableExtra("action");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open viewer takes the back press. Otherwise, unsaved changes prompt for confirmation
        // before leaving.
        if(imageViewerDialog != null && imageViewerDialog.isShowing()){
            imageViewerDialog.handleBackPressed();
            return;
        }
        if(hasUnsavedChanges()) {
            showExitConfirm();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the processed-image and answer URL arrays and compares their JSON strings, and the
     * two texts, with the loaded question, ignoring case. An image whose upload has not finished
     * contributes its empty or missing URL, so a newly added or reprocessed photo makes the
     * strings differ. Adding counts as a change whenever any image exists, since questionData is
     * then null. Editing counts only when a compared value differs.
     */
    private boolean hasUnsavedChanges() {
        JSONArray questionArray = new JSONArray();
        JSONArray questionHandleArray = new JSONArray();
        JSONArray answerArray = new JSONArray();
        ImagePair pair;
        for(int i = 0; i < questionPairs.size(); i++) {
            pair = questionPairs.get(i);
            questionArray.put(pair.originImage.remoteUrl);
            questionHandleArray.put(pair.doneImage.remoteUrl);
        }
        for(int i = 0; i < answerPairs.size(); i++) {
            answerArray.put(answerPairs.get(i).originImage.remoteUrl);
        }

        String questionHandled = questionHandleArray.toString();
        String answerString = answerArray.toString();
        String answerText = this.answerText.getText().toString();
        String remarkText = this.remarkText.getText().toString();
        // Example: adding with no images and only an answer text typed makes this true, so the
        // method returns false and back leaves without asking.
        boolean addNewQuestion = action == Action.ADD && questionArray.length() == 0 && answerArray.length() == 0;
        // A field the question doesn't have (null) counts as an empty list or text.
        boolean updateQuestion = questionData != null && (
                !questionHandled.equalsIgnoreCase(questionData.question_handled_img == null ? "[]" : questionData.question_handled_img)
                || !answerString.equalsIgnoreCase(questionData.answer_img == null ? "[]" : questionData.answer_img)
                || !answerText.equalsIgnoreCase(questionData.answer_text == null ? "" : questionData.answer_text)
                || !remarkText.equalsIgnoreCase(questionData.remark_text == null ? "" : questionData.remark_text));

        return !addNewQuestion && (questionData == null || updateQuestion);
    }

    private void showExitConfirm() {
        // Only the positive button finishes; dismissing the dialog keeps the screen and its data.
        new MessageDialog.Builder(this)
                .setMessage(R.string.message_wrong_edit_finish)
                .setPositiveButton(R.string.continue1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        // Uploads already running finish; a token that arrives later starts none.
        uploadExecutor.shutdown();
        // With the pool cleared, uploadImages skips queuing instead of handing work to a shut-down
        // executor.
        uploadExecutor = null;
    }

    /**
     * One question (original plus processed image) or one answer (original only). The views that
     * show a pair and the upload threads that fill its URLs hold the same ImageData objects.
     */
    public class ImagePair {
        //image as taken by the camera
        WrongImageView.ImageData originImage;
        //processed image, null for an answer image
        WrongImageView.ImageData doneImage;

        public ImagePair(WrongImageView.ImageData originImage) {
            this.originImage = originImage;
        }

        public ImagePair(WrongImageView.ImageData originImage, WrongImageView.ImageData doneImage) {
            this.originImage = originImage;
            this.doneImage = doneImage;
        }

        public boolean isSingleImage() {
            return doneImage == null;
        }

        @Override
        public boolean equals(Object obj) {
            // Case-insensitive match on toString, which List.remove relies on when a delete button
            // is tapped. Two pairs with the same path or URL count as equal, and the first match
            // is removed.
            return toString().equalsIgnoreCase(obj.toString());
        }

        /**
         * The local path, or for an image that came from the server (no local copy) its URL.
         */
        @Override
        public String toString() {
            return originImage.localPath != null ? originImage.localPath : originImage.remoteUrl;
        }
    }

    /**
     * Handed to the executor as a Runnable, so run executes on a pool thread; the Thread itself is
     * not started in the code shown.
     */
    private class UploadThread extends Thread {
        private WrongImageView.ImageData image;
        private String token;
        private int type; //WHAT_UPLOAD_IMAGE_ANSWER or WHAT_UPLOAD_IMAGE_QUESTION

        public UploadThread(WrongImageView.ImageData image, String token, int type) {
            this.image = image;
            this.token = token;
            this.type = type;
        }

        private void notifySuccess() {
            // Both notify methods pass the result through ThreadUtils.postToMain and choose the
            // callback from type. A type matching neither constant is dropped.
            ThreadUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    if(type == WHAT_UPLOAD_IMAGE_QUESTION) {
                        onUploadResult(true);
                    } else if(type == WHAT_UPLOAD_IMAGE_ANSWER) {
                        onAnswerUploadResult(true);
                    }
                }
            });
        }

        private void notifyFailure() {
            ThreadUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    if(type == WHAT_UPLOAD_IMAGE_QUESTION) {
                        onUploadResult(false);
                    } else if(type == WHAT_UPLOAD_IMAGE_ANSWER) {
                        onAnswerUploadResult(false);
                    }
                }
            });
        }

        @Override
        public void run() {
            String path = image.localPath;
            // Only an image with a local file and no remote URL is uploaded. Server images and
            // images already uploaded report success at once. No key is passed, and the stored URL
            // is built from ApiClient.imageBaseUrl plus the key read from the response.
            if(!TextUtils.isEmpty(path) && TextUtils.isEmpty(image.remoteUrl)) {
                UploadManager qiniu = new UploadManager();
                qiniu.put(path, null, token, new UpCompletionHandler() {
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // A null response, a missing or empty key, or any exception while reading
                        // the response is reported as a failure.
                        try {
                            if (!TextUtils.isEmpty(response.getString("key"))) {
                                String uploadedUrl = ApiClient.imageBaseUrl + response.getString("key");
                                Log.i("====_UploadThread", "complete: " + uploadedUrl);
                                image.remoteUrl = uploadedUrl;
                                notifySuccess();
                            } else {
                                notifyFailure();
                            }
                        } catch (Exception e) {
                            notifyFailure();
                        }
                    }
                }, null);
            } else {
                //already has the http path
                notifySuccess();
            }
        }
    }

    /**
     * Answer-route results need no action here; on success the image's remoteUrl is already set.
     */
    private void onAnswerUploadResult(boolean success) {
    }

    /**
     * Each question-route completion hides the loading indicator. On success it checks whether all
     * images now have URLs; a failure shows a toast, and the remaining images wait for the next
     * press of next.
     */
    public void onUploadResult(boolean success) {
        dismissLoading();
        if(success) {
            submitIfAllUploaded();
        } else {
            ToastHelper.showToast(this, R.string.upload_image_fail);
        }
    }

    /**
     * Stops at the first missing URL. With two question pairs and one answer, startSubmit runs
     * only once all five URLs are set.
     */
    private void submitIfAllUploaded() {
        ImagePair question;
        WrongImageView.ImageData image;
        boolean allUploaded = true;
        Iterator<ImagePair> iterator = questionPairs.iterator();
        while(iterator.hasNext()) {
            question = iterator.next();
            image = question.originImage;
            WrongImageView.ImageData handled = question.doneImage;
            if(TextUtils.isEmpty(image.remoteUrl) || TextUtils.isEmpty(handled.remoteUrl)) {
                allUploaded = false;
                break;
            }
        }
        iterator = answerPairs.iterator();
        while(iterator.hasNext()) {
            image = iterator.next().originImage;
            if(TextUtils.isEmpty(image.remoteUrl)) {
                allUploaded = false;
                break;
            }
        }
        if(allUploaded) {
            startSubmit();
        }
    }

    /**
     * Does nothing for a null or empty list, warns when there is no token, and skips queuing once
     * the pool has been cleared. The two-thread pool runs at most two UploadThreads at once.
     */
    private void uploadImages(List<WrongImageView.ImageData> willUpload, int type) {
        if(willUpload != null && !willUpload.isEmpty()) {
            if(TextUtils.isEmpty(uploadToken)) {
                ToastHelper.showToast(this, R.string.error_get_qiuniu);
            } else {
                if(uploadExecutor != null) {
                    for(WrongImageView.ImageData image: willUpload) {
                        uploadExecutor.execute(new UploadThread(image, uploadToken, type));
                    }
                }
            }
        }
    }

    /**
     * Requests an image upload token on the io scheduler and handles the reply on the main thread.
     * A retcode other than 0 leaves the token unchanged and drops the pending pair. An error
     * clears the token, so a later uploadPair call fetches again. When a pair is given, it is
     * uploaded as soon as the token is stored.
     */
    private void requestUploadToken(final ImagePair pair) {
        GetUploadTokenInput input = new GetUploadTokenInput();
        input.resourceType = "img";
        ApiClient.getService().getQiniuToken(input.toParams()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiSubscriber<QiniuTokenOutput>() {
            @Override
            public void onNext(QiniuTokenOutput output) {
                dismissLoading();
                if(output.retcode == 0) {
                    uploadToken = output.uptoken;
                    if(pair != null) {
                        uploadPair(pair);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                dismissLoading();
                uploadToken = "";
            }
        });
    }

    /**
     * Requires at least one question pair, and reads each question pair's processed image. EDIT
     * with a loaded question adds _id, subject_id and question_type_id. The other keys carry the
     * URL arrays as JSON strings plus both texts. The outcome returns as request code 6.
     */
    private void startSubmit() {
        if(questionPairs.size() <= 0) {
            ToastHelper.showToast(this, R.string.error_image_empty);
        } else {
            String answerString = answerText.getText().toString();
            JSONArray questionArray = new JSONArray();
            JSONArray questionHandleArray = new JSONArray();
            JSONArray answerArray = new JSONArray();
            ImagePair pair;
            for(int i = 0; i < questionPairs.size(); i++) {
                pair = questionPairs.get(i);
                questionArray.put(pair.originImage.remoteUrl);
                questionHandleArray.put(pair.doneImage.remoteUrl);
            }
            for(int i = 0; i < answerPairs.size(); i++) {
                answerArray.put(answerPairs.get(i).originImage.remoteUrl);
            }
            ContentValues values = new ContentValues();
            if(action == Action.EDIT && questionData != null) {
                values.put("_id", questionData.id);
                values.put("subject_id", questionData.subject_id);
                values.put("question_type_id", questionData.question_type);
            }
            values.put("question_image", questionArray.toString());
            values.put("question_handle_image", questionHandleArray.toString());
            values.put("answer_image", answerArray.toString());
            values.put("answer_text", answerText.getText().toString());
            values.put("remark_text", remarkText.getText().toString());

            Intent intent = new Intent(this, WrongSubjectActivity.class);
            intent.putExtra("outputData", values);
            intent.putExtra("action", action);
            startActivityForResult(intent, 6);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        ImagePair pair;
        switch (v.getId()) {
            case R.id.action_back:
                onBackPressed();
                break;
            case R.id.action_next:
                onNextClicked();
                break;
            case R.id.action_answer_text:
            // Shares the editor under request code 3. The current text is passed only while the
            // view is shown, so the editor opens empty before any answer text exists.
            case R.id.answer_text:
                intent = new Intent(this, TextEditActivity.class);
                if(answerText.getVisibility() == View.VISIBLE) {
                    intent.putExtra("text", answerText.getText().toString());
                }
                startActivityForResult(intent, 3);
                break;
            case R.id.action_remark:
            case R.id.remark_text:
                intent = new Intent(this, TextEditActivity.class);
                if(remarkText.getVisibility() == View.VISIBLE) {
                    intent.putExtra("text", remarkText.getText().toString());
                }
                startActivityForResult(intent, 4);
                break;
            case R.id.action_image_take:
                // At most three question pairs. The camera is asked to crop and process, and no
                // activity result is awaited: actionReceiver handles ACTION_CAMERA_TAKE.
                if (questionPairs.size() >= 3) {
                    ToastHelper.showToast(this, R.string.error_image_count_up_max);
                } else {
                    intent = new Intent(this, CameraTakeActivity.class);
                    intent.putExtra("needCrop", true);
                    intent.putExtra("needHandle", true);
                    intent.putExtra("action", ACTION_CAMERA_TAKE);
                    startActivity(intent);
                }
                break;
            case R.id.action_answer_take:
                // At most two answer photos; the camera is asked to crop but not to process.
                if(answerPairs.size() >= 2) {
                    ToastHelper.showToast(this, R.string.error_answer_image_count_up_max);
                } else {
                    intent = new Intent(this, CameraTakeActivity.class);
                    intent.putExtra("needCrop", true);
                    intent.putExtra("needHandle", false);
                    intent.putExtra("action", ACTION_ANSWER_IMAGE);
                    startActivity(intent);
                }
                break;
            case R.id.delete:
                // Delete buttons carry the pair, and isSingleImage picks the list. Original
                // question thumbnails hide their delete button, so a question is deleted through
                // its processed thumbnail.
                pair = (ImagePair) v.getTag();
                if(pair.isSingleImage()) {
                    answerPairs.remove(pair);
                    refreshAnswerViews();
                } else {
                    questionPairs.remove(pair);
                    refreshQuestionViews();
                }
                break;
            case R.id.image:
                Object tag = v.getTag();
                // Processed question thumbnails carry the pair: they open ImageHandleActivity on
                // the processed file and remember the pair for the ACTION_HANDLE_IMAGE broadcast.
                // Original and answer thumbnails carry their ImageData and open the viewer.
                if(tag instanceof ImagePair) {
                    currentPair = pair = (ImagePair) tag;
                    intent = new Intent(this, ImageHandleActivity.class);
                    intent.putExtra("outputData", pair.doneImage.localPath);
                    intent.putExtra("action", ACTION_HANDLE_IMAGE);
                    startActivity(intent);
                } else if(tag instanceof WrongImageView.ImageData) {
                    // The viewer lists question originals, then answer originals, and clickIndex
                    // is found by object identity. With two questions and one answer, tapping the
                    // answer gives index 2.
                    int index = 0, clickIndex = 0;
                    WrongImageView.ImageData clickImage = (WrongImageView.ImageData) tag;
                    ArrayList<Uri> images = new ArrayList<>();
                    for(ImagePair p: questionPairs) {
                        if(p.originImage == clickImage) {
                            clickIndex = index;
                        }
                        images.add(viewerUri(p.originImage));
                        index++;
                    }
                    for(ImagePair p: answerPairs) {
                        if(p.originImage == clickImage) {
                            clickIndex = index;
                        }
                        images.add(viewerUri(p.originImage));
                        index++;
                    }
                    imageViewerDialog = ImageUtils.showImageViewer(this, images, clickIndex);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /** The photo's own file, or for a photo that came from the server, its address. */
    private Uri viewerUri(WrongImageView.ImageData image) {
        return image.localPath != null ? UriUtils.fromPath(this, image.localPath) : Uri.parse(image.remoteUrl);
    }

    /**
     * Pair last opened for processing; it stays set after the handler screen returns.
     */
    private ImagePair currentPair;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_edit);

        findViewById(R.id.action_back).setOnClickListener(this);
        handleContainer = findViewById(R.id.image_handle_container);
        imageContainer = findViewById(R.id.image_container);
        answerContainer = findViewById(R.id.answer_container);

        imageTakeButton = findViewById(R.id.action_image_take);
        imageTakeButton.setOnClickListener(this);
        answerTakeButton = findViewById(R.id.action_answer_take);
        answerTakeButton.setOnClickListener(this);

        findViewById(R.id.action_answer_text).setOnClickListener(this);
        answerText = findViewById(R.id.answer_text);
        answerText.setOnClickListener(this);

        findViewById(R.id.action_remark).setOnClickListener(this);
        remarkText = findViewById(R.id.remark_text);
        remarkText.setOnClickListener(this);

        findViewById(R.id.action_next).setOnClickListener(this);

        questionPairs = new ArrayList<>();
        answerPairs = new ArrayList<>();
        uploadExecutor = Executors.newFixedThreadPool(2);

        // A missing action means ADD. The receiver is registered after the lists exist, so a
        // broadcast always finds them.
        action = (Action) getIntent().getSerializableExtra("action");
        registerActions();
        if(action == null) {
            action = Action.ADD;
        }
        // Editing loads the question's URLs and fetches a token without uploading anything. Adding
        // may start with a photo passed in by the caller, which is drawn and then uploaded once
        // the token arrives.
        if(action == Action.EDIT) {
            fillQuestion((CustomQuestionOutput.QuestionData) getIntent().getSerializableExtra("outputData"));
            requestUploadToken(null);
        } else {
            String capturedImage = getIntent().getStringExtra("originImage");
            String doneImage = getIntent().getStringExtra("doneImage");
            if(!TextUtils.isEmpty(capturedImage) && !TextUtils.isEmpty(doneImage)) {
                WrongImageView.ImageData img = new WrongImageView.ImageData();
                img.localPath = capturedImage;
                WrongImageView.ImageData handleImg = new WrongImageView.ImageData();
                handleImg.localPath = doneImage;
                ImagePair pair = new ImagePair(img, handleImg);
                questionPairs.add(pair);
                refreshQuestionViews();
                requestUploadToken(pair);
            } else {
                requestUploadToken(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Views are dropped on pause and rebuilt from the lists on resume, so the lists are the
        // only state kept. Anything a broadcast draws while paused is replaced on resume.
        handleContainer.removeAllViews();
        imageContainer.removeAllViews();
        answerContainer.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshQuestionViews();
        refreshAnswerViews();
    }

    /**
     * Each pair gives two thumbnails. The processed one is tagged with the pair and can be
     * deleted; the original is tagged with its ImageData and has no delete button. onClick uses
     * the tag type to choose between reprocessing and viewing.
     */
    private void refreshQuestionViews() {
        handleContainer.removeAllViews();
        imageContainer.removeAllViews();
        ImagePair pair;
        Iterator<ImagePair> iterator = questionPairs.iterator();
        while(iterator.hasNext()) {
            pair = iterator.next();
            //render handle image
            View imageBlock = LayoutInflater.from(this).inflate(R.layout.item_wrong_image, null);
            WrongImageView imageView = imageBlock.findViewById(R.id.image);
            imageView.setData(pair.doneImage);
            imageView.setOnClickListener(this);
            imageView.setTag(pair);
            ImageView imgDelete = imageBlock.findViewById(R.id.delete);
            imgDelete.setOnClickListener(this);
            imgDelete.setTag(pair);
            handleContainer.addView(imageBlock);
            //render original image
            imageBlock = LayoutInflater.from(this).inflate(R.layout.item_wrong_image, null);
            imageView = imageBlock.findViewById(R.id.image);
            imageView.setData(pair.originImage);
            imageView.setOnClickListener(this);
            imageView.setTag(pair.originImage);
            imgDelete = imageBlock.findViewById(R.id.delete);
            imgDelete.setVisibility(View.GONE);

            imageContainer.addView(imageBlock);
        }
    }

    /**
     * Answer thumbnails are tagged with their ImageData for viewing, while the delete button
     * carries the pair for removal.
     */
    private void refreshAnswerViews() {
        answerContainer.removeAllViews();
        ImagePair pair;
        Iterator<ImagePair> iterator = answerPairs.iterator();
        while(iterator.hasNext()) {
            pair = iterator.next();
            View imageBlock = LayoutInflater.from(this).inflate(R.layout.item_wrong_image, null);
            WrongImageView imageView = imageBlock.findViewById(R.id.image);
            imageView.setData(pair.originImage);
            imageView.setOnClickListener(this);
            imageView.setTag(pair.originImage);
            ImageView imgDelete = imageBlock.findViewById(R.id.delete);
            imgDelete.setOnClickListener(this);
            imgDelete.setTag(pair);
            answerContainer.addView(imageBlock);
        }
    }

    /**
     * Collects every question image (processed, then original) and every answer image whose
     * remoteUrl is empty, including ones already queued in the background. They are sent through
     * the question route so the last success submits. When every image already has a URL,
     * submission runs directly.
     */
    private void onNextClicked() {
        List<WrongImageView.ImageData> willUpload = new ArrayList<>();
        Iterator<ImagePair> iterator = questionPairs.iterator();
        ImagePair question;
        WrongImageView.ImageData doneImage, image;
        while (iterator.hasNext()) {
            question = iterator.next();
            doneImage = question.doneImage;
            if(TextUtils.isEmpty(doneImage.remoteUrl)) {
                willUpload.add(doneImage);
            }
            image = question.originImage;
            if(TextUtils.isEmpty(image.remoteUrl)) {
                willUpload.add(image);
            }
        }
        iterator = answerPairs.iterator();
        while(iterator.hasNext()) {
            image = iterator.next().originImage;
            if(TextUtils.isEmpty(image.remoteUrl)) {
                willUpload.add(image);
            }
        }

        if (!willUpload.isEmpty()) {
            uploadImages(willUpload, WHAT_UPLOAD_IMAGE_QUESTION);
        } else {
            startSubmit();
        }

    }

}
