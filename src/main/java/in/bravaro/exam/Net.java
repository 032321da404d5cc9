/*
 * Sends HTTPS requests to two fixed portal endpoints and returns the parsed JSON reply. mobile
 * decides whether the action travels in the form body or the query string, then hands off to
 * request. request does a form POST when given a body and a GET otherwise. Lost sessions raise
 * SecurityException and server-reported failures raise IOException, and after a resume call the
 * Set-Cookie values are copied into the WebView cookie store.
 */
package in.bravaro.exam;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class Net{
/**
 * ROOT is also the URL under which synced cookies are stored.
 */
static final String ROOT="https://portal.example",MOBILE=ROOT+"/mobile-v238/api.php",API=ROOT+"/student/live-screen-api-v236.php";
static JSONObject mobile(String action,JSONObject data,String token,String cookie,boolean body)throws Exception{
String url;
// With body set, the action is written into the caller's data object and posted; otherwise data is
// ignored and a GET is sent, e.g. "device_updates" gives MOBILE+"?action=device_updates".
if(body){data.put("action",action);url=MOBILE;}else url=MOBILE+"?action="+URLEncoder.encode(action,"UTF-8");
return request(url,cookie,body?data:null,token);}
static JSONObject request(String url,String cookie,JSONObject body)throws Exception{return request(url,cookie,body,"");}
static JSONObject request(String url,String cookie,JSONObject body,String token)throws Exception{
// Allow-list: the URL must equal API or MOBILE exactly, or be MOBILE followed by an action query.
if(!url.equals(API)&&!url.equals(MOBILE)&&!url.startsWith(MOBILE+"?action="))throw new SecurityException("Invalid endpoint");
HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
// Redirects are not followed, so a 302 reaches the status check below and counts as a lost
// session.
c.setInstanceFollowRedirects(false);
c.setConnectTimeout(7000);
c.setReadTimeout(10000);
c.setRequestProperty("Cookie",cookie==null?"":cookie);
if(token!=null&&!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);
c.setRequestProperty("Accept","application/json");
c.setRequestProperty("User-Agent","NorthbrookStudentAndroid/"+BuildConfig.VERSION_CODE);
try{
if(body!=null){
c.setRequestMethod("POST");
c.setDoOutput(true);
c.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
StringBuilder form=new StringBuilder();
// Each value is sent as its optString text, and URLEncoder turns spaces into '+', e.g. {"a":"x y"}
// becomes a=x+y.
Iterator<String> keys=body.keys();
while(keys.hasNext()){
String key=keys.next();
if(form.length()>0)form.append('&');
form.append(URLEncoder.encode(key,"UTF-8")).append('=').append(URLEncoder.encode(body.optString(key),"UTF-8"));
}
try(OutputStream out=c.getOutputStream()){out.write(form.toString().getBytes(StandardCharsets.UTF_8));}
}
int code=c.getResponseCode();
// 401, 419 and 302 mean the login is no longer accepted; NoticeJob turns this exception into a
// login_revoked flag.
if(code==401||code==419||code==302)throw new SecurityException("Sign in again");
// Error bodies are still read so that the server's message can be reported.
InputStream in=code>=400?c.getErrorStream():c.getInputStream();
if(in==null)throw new IOException("Server unavailable");
ByteArrayOutputStream out=new ByteArrayOutputStream();
// The size is checked before each write, so a reply over 2,000,000 bytes fails without growing the
// buffer past that.
try(InputStream source=in){byte[] buffer=new byte[4096];int n;while((n=source.read(buffer))!=-1){if(out.size()+n>2000000)throw new IOException("Response too large");out.write(buffer,0,n);}}
JSONObject json=new JSONObject(out.toString("UTF-8"));
// Success needs both a status below 400 and "ok" true in the body; anything else throws with the
// server message or a fallback text.
if(code>=400||!json.optBoolean("ok"))throw new IOException(json.optString("message","Connection interrupted"));
List<String> cookies=null;
// Header names are matched case-insensitively; the status-line entry has a null key, which
// equalsIgnoreCase simply rejects.
for(Map.Entry<String,List<String>> header:c.getHeaderFields().entrySet())
if("Set-Cookie".equalsIgnoreCase(header.getKey())){cookies=header.getValue();break;}
// Only a POST whose action is resume on the mobile API path syncs cookies; GETs pass an empty
// action and never do.
if(PortalPolicy.syncSessionCookie(new URL(url).getPath(),body==null?"":body.optString("action"))&&cookies!=null&&!cookies.isEmpty()){
// One latch count per cookie, released in each setCookie callback on the main thread.
CountDownLatch sync=new CountDownLatch(cookies.size());
List<String> found=cookies;
new Handler(Looper.getMainLooper()).post(()->{
for(String value:found)CookieManager.getInstance().setCookie(ROOT,value,ok->sync.countDown());});
// The wait result is ignored, so after three seconds the reply is returned even if some cookies
// are not yet stored; on the main thread the posted work could not start until this wait ends.
sync.await(3,TimeUnit.SECONDS);
}
return json;
}finally{
c.disconnect();
}
}
}
