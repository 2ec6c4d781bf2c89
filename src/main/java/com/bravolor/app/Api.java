/*
 * The app's client for its server: JSON objects posted over HTTP, with the signed-in token in the
 * Authorization header. The server's address is the system property bravolor.server, so a run can
 * point it at a server on this machine. An IOException means only that the server could not be
 * reached; a refusal throws an IllegalStateException whose message is the server's own text.
 */
package com.bravolor.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    private final SecureSession session;
    Api(SecureSession session){ this.session=session; }
    boolean signedIn(){ return !session.get("token").isEmpty(); }
    String uid(){ return session.get("uid"); }
    String email(){ return session.get("email"); }
    /**
     * Creates the account when create is set, otherwise signs in; either way the answer's uid,
     * e-mail and token become the session.
     */
    void login(String email,String password,boolean create) throws IOException, JSONException { JSONObject result=post("login",obj("email",email,"password",password,"create",create)); session.save(result.getString("uid"),result.getString("email"),result.getString("token")); }
    void logout(){ session.clear(); }
    /**
     * The server removes the user with all its data before the session is dropped.
     */
    void deleteAccount() throws IOException, JSONException { post("delete_account",obj()); session.clear(); }
    JSONObject command(String name,JSONObject args) throws IOException { return post("command/"+name,args); }
    JSONObject payout(String action,JSONObject args) throws IOException { return post("payout/"+action,args); }
    /**
     * Pairs of keys and values, for example obj("id","7","floor","B1") gives {"id":"7","floor":"B1"}.
     */
    static JSONObject obj(Object... pairs) throws JSONException { JSONObject result=new JSONObject(); for(int i=0;i<pairs.length;i+=2) result.put((String)pairs[i],pairs[i+1]); return result; }
    /**
     * An error status is read from the error stream, because getInputStream throws an IOException
     * for it, and its "error" text is thrown as the refusal.
     */
    private JSONObject post(String path,JSONObject body) throws IOException { HttpURLConnection connection=(HttpURLConnection)new URL(System.getProperty("bravolor.server","https://parking.example/api")+"/"+path).openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json; charset=utf-8"); if(signedIn()) connection.setRequestProperty("Authorization","Bearer "+session.get("token")); try(OutputStream out=connection.getOutputStream()){ out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } int status=connection.getResponseCode(); JSONObject answer; try(InputStream in=status<400?connection.getInputStream():connection.getErrorStream()){ ByteArrayOutputStream bytes=new ByteArrayOutputStream(); byte[] chunk=new byte[4096]; for(int n; in!=null && (n=in.read(chunk))>0;) bytes.write(chunk,0,n); answer=new JSONObject(bytes.size()==0?"{}":bytes.toString("UTF-8")); } catch(JSONException e){ throw new IOException(e); } finally { connection.disconnect(); } if(status>=400) throw new IllegalStateException(answer.optString("error","تعذر تنفيذ الطلب.")); return answer; }
}
