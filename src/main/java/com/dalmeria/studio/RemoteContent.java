/*
 * Static HTTP helpers that load remote data as bytes, files on disk, images, text, or parsed XML
 * and JSON turned into Record objects. Every entry point first passes the URL through
 * Global.validURL. read() is the API path: it sends a GET, or a form POST carrying an md5 token
 * built by appendPost, then parses the body by type. It then inspects a "meta" record for a
 * changed client IP and an error, and retries recursively. The retry count lives in the static
 * tryCounter, shared by all callers and reset to zero on every exit from read().
 */
package com.dalmeria.studio;

import air.Novinarnica.API;
import air.Novinarnica.download.UpdateListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteContent {
    public static final int XML        = 0;
    public static final int JSON       = 1;
    /**
     * Upper bound on recursive retries in read(); compared against tryCounter before each retry.
     */
    public static final int MAX_TRIES  = 3;
    private static int tryCounter = 0;

    /**
     * Load binary content from a URL
     * @param url   URL of the content
     * @return content
     * @throws IOException
     */
    public static byte[] readBinary(String url) throws IOException {
        return readBinary(url, null);
    }
    
    /**
     * Buffers the whole response in memory. The listener first gets the reported content length,
     * which HttpURLConnection gives as -1 when unknown, then the size of each chunk read rather
     * than a running total.
     */
    public static byte[] readBinary(String url, UpdateListener listener) throws IOException {
        url = Global.validURL(url);
        LogCat.info("Reading binary data from: " + url);
        
        final int bytesToBuffer = 1024;
        ByteArrayBuffer baf = new ByteArrayBuffer(bytesToBuffer);
        final URL uURL = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection)uURL.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(false);
        
        BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
        if (listener != null) {
            listener.fileLenght(urlConnection.getContentLength());
        }
        int count = 0;
        int bufferSize = 4069;
        byte[] buffer = new byte[bufferSize];
        
        while ((count = bis.read(buffer)) != -1) {
            baf.append(buffer, 0, count);
            
            if (listener != null) {
                listener.current(count);
            }
        }
        
        bis.close();
        return baf.toByteArray();
    }
    
    /**
     * Streams the body straight to filePath. It returns false on cancellation or on any exception,
     * and true only after the stream ends. The file is opened before connecting, so it is created
     * or truncated even when the request then fails.
     */
    public static boolean downloadToFilesystem(Context context, AsyncTask<?, ?, ?> task, String url, String filePath, UpdateListener listener) {
        url = Global.validURL(url);
        LogCat.info("Reading binary data from: " + url);
        OutputStream output = null;
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        
        try {
            output = new FileOutputStream(new File(filePath));
            URL uURL = new URL(url);
            urlConnection = (HttpURLConnection)uURL.openConnection();
            urlConnection.setRequestMethod("GET");
            
            // Adds the headers built by API.buildHeader. The 2000 ms timeout covers only
            // connecting, not reading.
            API.appendHeader(urlConnection, API.buildHeader(context, true));
            urlConnection.setConnectTimeout(2000);
            bis = new BufferedInputStream(urlConnection.getInputStream());
            if (listener != null) {
                listener.fileLenght(urlConnection.getContentLength());
            }
            byte data[] = new byte[4096];
            int count;
            
            while ((count = bis.read(data)) != -1) {
                // Cancellation is checked once per chunk, after a read returns, so a stalled read
                // delays it.
                if (task != null && task.isCancelled()) {
                    closeStreams(bis, output);
                    urlConnection.disconnect();
                    return false;
                }
                
                output.write(data, 0, count);
                data = new byte[4096];
                
                if (listener != null) {
                    listener.current(count);
                }
            }
        } catch (Exception ex) {
            LogCat.verbose(ex);
            ex.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including after the cancellation branch has already closed the
            // streams; that second close is harmless because closeStreams swallows any exception.
            closeStreams(bis, output);
        }
        
        return true;
    }

    /**
     * Null-tolerant. The output is flushed before closing, and failures on either stream are
     * ignored so that cleanup never throws.
     */
    private static void closeStreams(InputStream input, OutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Download a file into the public downloads directory
     * @param context  Invoking context
     * @param url        URL
     * @param filename The destination file to download into.
     * @return Path to file
     * @throws IOException 
     * @throws UnsupportedEncodingException 
     */
    public static String downloadToFilesystem(Context context, String url, String filename) throws IOException, UnsupportedEncodingException {
        url = Global.validURL(url);
        String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // The joined path goes through URLDecoder, so escapes in filename are decoded, for example
        // "a%20b.pdf" becomes "a b.pdf" and "+" becomes a space. Unlike the other overload, no API
        // headers are sent and every error propagates to the caller.
        File file = new File(URLDecoder.decode(download + File.separator + filename, "UTF-8"));
        new File(file.getParent()).mkdirs();
        OutputStream output = new FileOutputStream(file);
        LogCat.verbose("Reading binary data from: " + url + " to " + file.getAbsolutePath());
        URL uURL = new URL(url);
        URLConnection uc = uURL.openConnection();
        InputStream input = uc.getInputStream();
        byte data[] = new byte[1024];
        int count;
        
        while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
        }
        
        input.close();
        output.close();
        return file.getAbsolutePath();
    }
    
    /**
     * Asynchronously download image and render into specified view
     * @param   context Invoking context
     * @param   image   Image view for rendering
     * @param   url     URL of the image
     */
    public static void readImage(Context context, ImageView image, String url) {
        readImage(context, image, url, null);
    }
    
    /**
     * Asynchronously download image and render into specified view
     * @param   context         Invoking context
     * @param   image           Image view for rendering
     * @param   url             URL of the image
     * @param   placeholderImage Image placeholder
     */
    public static void readImage(Context context, final ImageView image, String url, Integer placeholderImage) {
        // A cached drawable is shown at once, with no placeholder and no network access.
        final String cleanURL = Global.validURL(url);
        
        Object drawable = Cache.get("RemoteContent_drawable:" + url);
        if (drawable != null) {
            image.setImageDrawable((Drawable)drawable);
            return;
        }
        
        if (placeholderImage == null) {
            placeholderImage = context.getResources().getIdentifier("ic_launcher", "drawble", context.getPackageName());
        }
        
        image.setImageResource(placeholderImage);
        // The content description records which URL the view is waiting for. The handler drops a
        // result whose URL no longer matches, so a view reused for another image keeps the newer
        // one.
        image.setContentDescription(url);
        
        if (cleanURL != "") {
            // The Handler is bound to the calling thread's looper, so handleMessage applies the
            // drawable and fills the cache on that thread, normally the UI thread. The download
            // itself runs on the new Thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (!cleanURL.equals(image.getContentDescription())) {
                        return;
                    }
                    
                    Drawable drawable = (Drawable)message.obj;
                    image.setImageDrawable(drawable);
                    Cache.put("RemoteContent_drawable:" + cleanURL, drawable, null);
                }
            };
            
            new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream is = fetch(cleanURL);
                        
                        if (is != null) {
                            // Drawable.createFromStream can yield null for undecodable data, and
                            // that null is still passed to the handler.
                            Drawable d = Drawable.createFromStream(is, "src");
                            Message m = handler.obtainMessage(1, d);
                            handler.sendMessage(m);
                        }
                        
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
    
    /**
     * Load the remote image
     * @param   urlString     Image URL
     * @return  Loaded image
     */
    public static Bitmap readImage(String urlString) throws IOException {
        // A FileNotFoundException, which HttpURLConnection raises for missing resources, gives
        // null; other IOExceptions reach the caller.
        try {
            urlString = Global.validURL(urlString);
            URL url = new URL(urlString);
            InputStream is = url.openStream();
            Bitmap bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
            is.close();
            return bm;
        } catch (FileNotFoundException ex) {
            return null;
        }
    }
    
    public static String readText(String url) throws MalformedURLException, IOException {
        url = Global.validURL(url);
        LogCat.info("Reading text from: " + url);
        return parseText(new URL(url).openStream());
    }
    
    /**
     * Only spaces and carets are escaped, for example "a b^c" becomes "a%20b%5Ec". The caller owns
     * the returned stream and must close it.
     */
    public static InputStream fetch(String urlString) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        urlString = urlString.replace(" ", "%20");
        urlString = urlString.replace("^", "%5E");
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }
    
    public static Record readXML(String url) throws Exception {
        return readXML(url, null, null, null);
    }
    
    public static Record readXML(String url, String salt, Record post, Context context) throws Exception {
        return read(XML, url, salt, post, context);
    }
    
    public static Record readJSON(String url, String salt, Record post, Context context) throws IOException, JSONException {
        return read(JSON, url, salt, post, context);
    }
    
    /**
     * Each line gets "\n" appended, the last one included, so "a\r\nb" becomes "a\nb\n". The
     * platform default charset is used, and an IOException mid-read returns the text read so far.
     */
    private static String parseText(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8 * 1024);
        StringBuilder builder = new StringBuilder();
        String line = null;
        
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        String result = builder.toString();
        LogCat.verbose(result);
        return result;
    }
    
    public static XMLNode parseXML(InputStream inputStream) {
        XMLNode node = new XMLNode();
        XMLNode.PullHandler parser = node.new PullHandler();
        
        // Read the whole response as text first so that it gets logged
        if (LogCat.isDebugValue(LogCat.LEVEL_VERBOSE)) {
            String text = parseText(inputStream);
            return parser.parse(new ByteArrayInputStream(text.getBytes()));
        }
        
        return parser.parse(inputStream);
    }
    
    /**
     * Lines are joined without separators, and a leading byte order mark is stripped from any
     * line. If the text is not an object, it is parsed as an array and wrapped under "array", for
     * example "[1,2]" becomes {"array":[1,2]}. If the array parse also fails, its JSONException
     * propagates, since the later catch does not cover a sibling catch block.
     */
    public static JSONObject parseJSON(InputStream inputStream) throws IOException, JSONException {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
                    
            builder.append(line);
        }
                
        LogCat.verbose(builder.toString());
                
        JSONObject json = null;
        try {
            json = new JSONObject(builder.toString());
        } catch (JSONException ex) {
            // Check if the response is json array
            JSONArray array = new JSONArray(builder.toString());
            json = new JSONObject();
            json.accumulate("array", array);
                    
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }
    
    private static Record read(int type, String url, String salt, Record post, Context context) throws IOException, JSONException {
        url = Global.validURL(url);
        // A null URL ends the call with null and clears the shared retry count.
        if (url == null) {
            tryCounter = 0;
            return null;
        }
        
        LogCat.info("Reading JSON from: " + url);
        InputStream inputStream = null;
        String ip = null;
        
        try {
            // Load the last known IP from the shared preferences
            SharedPreferences prefs = null;
            if (context != null) {
                prefs       = PreferenceManager.getDefaultSharedPreferences(context);
                ip   = prefs.getString("myIp", "127.0.0.1");
            }
            
            // Check which method to use
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpUriRequest request = null;
            // A non-null post selects a url-encoded POST carrying the token; otherwise a plain GET
            // is sent.
            if (post != null) {
                HttpEntity entity = createPostEntity(post, salt, ip);
                request = new HttpPost(url);
                ((HttpPost)request).setEntity(entity);
            } else {
                request = new HttpGet(url);
            }
            
            // Execute the request
            HttpResponse response = null;
            String timer = "Reading from remote content - " + url;
            // The timer stops once the response entity is available, so parsing time is not
            // included.
            Global.startTimer(timer);
            response = httpClient.execute(request);
            inputStream = response.getEntity().getContent();
            long ms = Global.endTimer(timer);
            LogCat.debug("Loaded in: " + ms + "ms");
            Record record = new Record();
            
            // Parse the response
            switch (type) {
                case XML:
                    XMLNode node = parseXML(inputStream);
                    record = node.toRecord();
                    break;
                
                case JSON:
                    JSONObject object = parseJSON(inputStream);
                    record = new Record(object);
                    break;
            }
            
            // Close stream
            inputStream.close();
            
            // Fetch the meta tag
            Object meta = record.getObject("meta");
            // A retry needs three things: the stored IP differs from the one the server reports in
            // meta, meta carries a non-empty error, and tryCounter is still below MAX_TRIES. The
            // new IP is committed first, so the retried request reads it back and hashes it into
            // its token. tryCounter++ runs on every evaluation, so nested calls see 0, 1, 2 and
            // retry; a fourth sees 3 and stops, giving at most four requests. Each further retry
            // also needs the reported IP to change again.
            if (meta == null) {
                LogCat.verbose("No meta tag in the response");
            } else {
                Record metaRecord = record.getRecord("meta");
                if (metaRecord != null) {
                    String myIp  = metaRecord.get("ip");
                    
                    boolean resend   = true;
                    
                    // IP has changed
                    if (ip != null && myIp != null && !myIp.equals(ip)) {
                        // commit() writes synchronously, so the recursive call below reads the
                        // updated value.
                        prefs.edit().putString("myIp", myIp).commit();
                        LogCat.info("IP changed to " + myIp);
                        resend   = true;
                    } else {
                        resend   = false;
                    }
                    
                    String error = metaRecord.get("error");
                    
                    // If there is an error and the IP has changed, resend the request to the API
                    if (tryCounter++ < MAX_TRIES && !error.equals("") && resend) {
                        LogCat.verbose("Trying again with new IP");
                        return read(type, url, salt, post, context);
                    } else if (!error.equals("")) {
                        LogCat.warning("Received error " + error);
                    }
                }
            }
            
            // Reset on both normal return and exceptions, so the next independent call starts
            // counting from zero.
            tryCounter = 0;
            return record;
        } catch (IOException ex) {
            ex.printStackTrace();
            tryCounter = 0;
            throw ex;
        } catch (JSONException ex) {
            ex.printStackTrace();
            tryCounter = 0;
            throw ex;
        }
    }
    
    /**
     * With a salt, any "token" entry is removed from the caller's post. The non-File values are
     * then concatenated in the record's iteration order, with null as "", and the salt and ip are
     * appended. The md5 of that string becomes the new token. For values "x" and "y" the hashed
     * input is "xy" followed by the salt and the ip. Without a salt an empty Record is returned
     * and no token is sent.
     */
    protected static Record appendPost(Record post, String salt, String ip) {
        Record params = new Record();
        
        if (salt != null) {
            post.remove("token");
            String hash = "";
            StringBuilder buffer = new StringBuilder(hash);
            Iterator it = post.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Object value = entry.getValue();
                if (!(value instanceof File)) {
                    String object = value != null ? entry.getValue().toString() : "";
                    buffer.append(object);
                }
            }
            
            buffer.append(salt).append(ip);
            String hashedKey = Global.md5(buffer.toString());
            params.put("token", hashedKey);
        }
        return params;
    }
    
    private static HttpEntity createPostEntity(Record post, String salt, String ip) {
        if (salt != null || post != null) {
            // The token from appendPost is combined with post through merge inside the log
            // argument; Java evaluates that argument whether or not debug logging is enabled.
            LogCat.debug("POST: " + post.merge(appendPost(post, salt, ip)).toString());
            LogCat.verbose("Using IP: " + ip);
            LogCat.verbose("Using SALT: " + (salt != null ? "****" : null));
        }
        
        HashMap<String, File> fileList = new HashMap<String, File>();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        
        // File values are collected apart from the rest; every other value becomes a form field,
        // with null sent as an empty string.
        if (post != null) {
            Iterator it = post.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                Object value = pair.getValue();
                if (value instanceof File) {
                    fileList.put((String)pair.getKey(), (File)pair.getValue());
                } else {
                    String val = value != null ? value.toString() : "";
                    nameValuePairs.add(new BasicNameValuePair((String)pair.getKey(), val));
                }
            }
        }
        
        // Multipart requests with files are not supported
        boolean sendMultipart = !fileList.isEmpty();
        // Any File value makes this return null, so the POST is sent without a form body;
        // otherwise the fields are encoded as UTF-8.
        if (sendMultipart) {
            return null;
        } else {
            try {
                return new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
