/*
 * Uploads one picture file to a site album script as a multipart POST and reports the outcome
 * through a NetProcessListener. upload picks the endpoint and data type from the site type and
 * sends the file together with the TempID kept from the previous reply. The response handler
 * splits the reply into comma-separated fields. When the reply has at least seven fields, it keeps
 * field 2 as the next TempID and hands field 6 to onStep; a short reply, an HTTP error or a
 * missing file goes to onFailure. Because _tempID and _listener are instance fields, uploads on
 * one instance chain their TempID in call order.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.net.NetProcessListener;

public class FileUploader {

    public static final String TAG = "FileUploader";
    private static final String URL_BLOG = "http://blog.wenxuecity.com/album/script/upload.php?type=e";
    private static final String URL_BBS = "http://bbs.wenxuecity.com/album/script/upload.php?type=e";
    private static final String DATATYPE_BBS = "bbs";
    private static final String DATATYPE_BLOG = "blog";
    /**
     * Server-issued id that goes out with every upload. It starts empty and is replaced after each
     * reply with at least seven fields, with one quote stripped from each end.
     */
    private String _tempID;
    private NetProcessListener _listener;

    public FileUploader() {
        _tempID = "";
    }

    /**
     * Returns as soon as the request is queued, and the result arrives later on the listener. Each
     * call replaces the listener of any earlier call on this instance.
     */
    public void upload(int site_type, File file, NetProcessListener listener) {
        _listener = listener;

        String url;
        String dataType;
        RequestParams params = new RequestParams();
        try {
            // site type 2 uploads to the bbs album, anything else to the blog album
            url = (site_type == 2) ? (URL_BBS) : (URL_BLOG);
            dataType = (site_type == 2) ? (DATATYPE_BBS) : (DATATYPE_BLOG);

            // Putting a File into RequestParams throws FileNotFoundException when the file is
            // missing, so control jumps to the catch below before any request is sent.
            params.put("picture", file);
            params.put("TempID", _tempID);
            params.put("dataType", dataType);

            Util.instance().getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String s = new String(responseBody);
                    int index = s.indexOf("showDemo(");
                    int index2 = s.indexOf(")",index);
                    String result = s.substring(index + 1, index2);
                    String[] arr = result.split(",");
                    // A reply with fewer than seven fields is not in the expected shape, so the
                    // whole body is logged and reported as a failure.
                    if (arr.length < 7) {
                        LogDog.e(TAG, "uploadPicture return "+s);
                        if (_listener != null) {
                            _listener.onFailure("Javascript error");
                        }
                    } else {
                        _tempID = arr[2];
                        if (_tempID.startsWith("\"")) {
                            _tempID = _tempID.substring(1);
                        }
                        if (_tempID.endsWith("\"")) {
                            _tempID = _tempID.substring(0,_tempID.length()-1);
                        }
                        // onSuccess is never called here; onStep with this field is the only
                        // signal that the upload completed.
                        String original_name = arr[6];
                        if (_listener != null) {
                            _listener.onStep(original_name);
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LogDog.e(TAG,"uploadPicture failed code="+statusCode+", "+error.getMessage());
                    if (_listener != null) {
                        _listener.onFailure(error.getMessage());
                    }

                }
            });

        } catch (FileNotFoundException fe) {
            LogDog.e(TAG, fe.getMessage());
            if (_listener != null) {
                _listener.onFailure(fe.getMessage());
            }
        }
    }

}
