/*
 * Sends HTTP requests for the RequestHandler interface and reports every outcome through a
 * callback rather than throwing. handleResult POSTs a UTF-8 body and reads the whole reply into
 * memory on status 200. It then gives the ResultCallback either code 0 with the body or an error
 * code chosen by the caught exception type. handleFailure streams a URL into a file and registers
 * the task id in the shared TaskRegistry; the registry's active flag, checked on every chunk, lets
 * the download be stopped. Progress goes out as whole percentages through the StatusCallback,
 * followed by a final Success or Cancel status.
 */
package app.callbacks.impl;

import app.callbacks.RequestHandler;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.callbacks.TaskRegistry;
import app.util.FormatUtil;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpClientImpl implements RequestHandler {

    private final Logger logger = Logger.forName("HttpClientImpl");

    /**
     * Reads the shared singleton registry, so a running download ends once its id is no longer
     * active there.
     */
    private boolean isActive(String taskId) {
        return TaskRegistry.getInstance().isActive(taskId);
    }

    private void register(String taskId) {
        TaskRegistry.getInstance().register(taskId);
    }

    private void unregister(String taskId) {
        TaskRegistry.getInstance().unregister(taskId);
    }

    /**
     * Result codes are 0 for HTTP 200, the HTTP status for other replies, and 1 to 5 or 99
     * depending on the exception type.
     */
    @Override
    public void handleResult(ResultCallback resultCallback, String requestUrl, HashMap<String, String> requestHeader, String requestBody) {
        this.logger.info("------ HTTP START");
        this.logger.debug("RequestURL: " + requestUrl);
        this.logger.debug("RequestHeaders: " + (requestHeader != null ? requestHeader.toString() : null));
        this.logger.verbose("RequestBody: " + requestBody);
        HttpURLConnection urlConnection = null;
        OutputStreamWriter writer = null;
        InputStream inputStream = null;
        try {
            // 请求地址
            URL url = new URL(requestUrl);
            // 创建连接
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // Both limits surface as SocketTimeoutException, reported as code 3: 5 s to connect,
            // 30 s for each read.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            // 设置请求头
            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // Caller headers are set after the defaults, so they can replace User-Agent,
            // Connection or Charset.
            if (requestHeader != null) {
                for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // JSON is added only when the map lacks an exact "Content-Type" key, so a caller's own
            // type is kept.
            if (requestHeader == null || !requestHeader.containsKey("Content-Type")) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }
            // 连接服务器
            urlConnection.connect();
            // 获取outputStream
            writer = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            // Writer.append writes the four characters "null" when requestBody is null.
            writer.append(requestBody);
            writer.flush();
            writer.close();
            // 接收返回报码
            int responseCode = urlConnection.getResponseCode();
            // Only 200 counts as success; any other status, such as 201 or 204, becomes the result
            // code with a fixed message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 接收返回值
                inputStream = urlConnection.getInputStream();
                // The whole body is collected before decoding, so UTF-8 characters split across
                // 4096-byte reads still decode intact.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                }
                String responseBody = new String(baos.toByteArray(), "UTF-8");
                this.logger.verbose("ResponseBody: " + responseBody);
                resultCallback.reportResult(0, responseBody);
            } else {
                String errorMsg = "请求服务出错";
                resultCallback.reportResult(responseCode, errorMsg);
                this.logger.error(errorMsg + ":" + urlConnection.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            String errorMsg = "网络地址出错";
            resultCallback.reportResult(1, errorMsg);
            this.logger.error(errorMsg, e);
        } catch (ConnectException e) {
            String errorMsg = "连接网络出错";
            resultCallback.reportResult(2, errorMsg);
            this.logger.error(errorMsg, e);
        } catch (SocketTimeoutException e) {
            String errorMsg = "请求网络超时";
            resultCallback.reportResult(3, errorMsg);
            this.logger.error(errorMsg, e);
        } catch (ProtocolException e) {
            String errorMsg = "网络传输出错";
            resultCallback.reportResult(4, errorMsg);
            this.logger.error(errorMsg, e);
        } catch (IOException e) {
            String errorMsg = "请求网络出错";
            resultCallback.reportResult(5, errorMsg);
            this.logger.error(errorMsg, e);
        } catch (Exception e) {
            String errorMsg = "使用异常，请稍后再试";
            resultCallback.reportResult(99, errorMsg);
            this.logger.error(errorMsg, e);
        } finally {
            this.logger.info("释放资源");
            try {
                // On the normal path the writer was already closed above; closing it here covers
                // an exception thrown between its creation and that close.
                if (writer != null) {
                    writer.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                this.logger.error("释放资源出错", e);
            }
        }
        this.logger.info("------ HTTP END");
    }

    /**
     * The task id is registered before connecting, and the finally block unregisters it on every
     * path that enters the try.
     */
    @Override
    public void handleFailure(StatusCallback callback, String taskId, String downUrl, String targetPath) {
        this.logger.info("启动请求:" + downUrl);
        register(taskId);
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(downUrl).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            File targetFile = new File(targetPath);
            fos = new FileOutputStream(targetFile);
            int num;
            int downLoadTotal = 0;
            int loadPercent = 0;
            byte[] bs = new byte[2048];
            this.logger.info("开始连接");
            InputStream is = conn.getInputStream();
            this.logger.info("读取数据");
            // Without a length header this is -1, which makes every computed progress negative, so
            // no Loading status is sent.
            int contentLength = conn.getContentLength();
            this.logger.info("数据大小：" + FormatUtil.formatSize(contentLength));
            // 任务被取消时停止读取
            while ((num = is.read(bs)) != -1 && isActive(taskId)) {
                fos.write(bs, 0, num);
                downLoadTotal += num;
                // Example: with contentLength 10000 and 2048 bytes read, 204800 / 10000 = 20.48,
                // which truncates to 20.
                int progress = (int) (downLoadTotal * 100.0f / contentLength);
                // A status is sent only when the whole percentage rises and stays below 100, so
                // only Success carries 100. For 10000 bytes the loop reports 20, 40, 61 and 81.
                if (progress > loadPercent && progress < 100) {
                    callback.reportStatus(0, "Loading", progress);
                    loadPercent = progress;
                }
            }
            // Rechecking the registry separates a stream that ran to its end from one stopped by
            // cancellation.
            if (isActive(taskId)) {
                this.logger.info("完成下载");
                fos.flush();
                unregister(taskId);
                callback.reportStatus(0, "Success", 100);
            } else {
                this.logger.info("取消下载");
                // On cancellation the partly written file is deleted, and the log records whether
                // the delete worked.
                if (targetFile.exists()) {
                    boolean result = targetFile.delete();
                    this.logger.info(result ? "已删除文件" : "未删除文件");
                }
                // A cancel reports -1 together with the last percentage that was sent, or 0 if
                // none was sent.
                callback.reportStatus(-1, "Cancel", loadPercent);
            }
        } catch (SocketTimeoutException e) {
            String errorMsg = "网络请求超时，请稍后再试";
            this.logger.error("请求超时", e);
            unregister(taskId);
            callback.reportStatus(3, errorMsg, 0);
        } catch (IOException e) {
            String errorMsg = "网络请求超时，请稍后再试";
            this.logger.error("下载IO异常", e);
            unregister(taskId);
            callback.reportStatus(5, errorMsg, 0);
        } catch (Exception e) {
            String errorMsg = "网络请求超时，请稍后再试";
            this.logger.error("未知异常", e);
            unregister(taskId);
            callback.reportStatus(99, errorMsg, 0);
        } finally {
            this.logger.info("释放资源");
            // This also covers the cancel branch, which does not unregister the task itself.
            unregister(taskId);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    this.logger.error("释放资源出错", e);
                }
            }
            // disconnect() also closes the input stream.
            if (conn != null) {
                conn.disconnect();
            }
        }
        this.logger.info("结束请求");
    }
}
