/*
 * Stand-in for the app's own server, which can't be had here. It keeps accounts, vehicles,
 * departures, matches and payouts in memory and applies the server's rules to them, answering
 * Api's JSON posts on a loopback port of this machine. Credits are bought outside the app, so
 * nothing here grants them: tests that need some write them into users directly.
 */
package com.bravolor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInServer {
    /**
     * credits are matching credits; earned is the leaving driver's reward in halalas; requests
     * are withdrawal requests by id.
     */
    static final class User { final String uid=UUID.randomUUID().toString(), email, password; int credits, earned; JSONObject vehicle, profile; final Map<String,JSONObject> requests=new LinkedHashMap<>(); User(String email,String password){ this.email=email; this.password=password; } }
    /**
     * A departure is closed once withdrawn or once its match is completed or cancelled; a
     * disputed match keeps it open.
     */
    static final class Departure { final String id; final User owner; final JSONObject view; Match match; boolean closed; Departure(String id,User owner,JSONObject view){ this.id=id; this.owner=owner; this.view=view; } }
    static final class Match { final String id=UUID.randomUUID().toString(); final User seeker; final JSONObject seekerVehicle; String state="en_route", details; boolean ownerConfirmed, seekerConfirmed; Match(User seeker){ this.seeker=seeker; seekerVehicle=seeker.vehicle; } }
    static final int REWARD=100, MINIMUM=2000, OTHER_BANK_FEE=600;
    private static final String[][] BANKS={{"80","مصرف الراجحي"},{"10","البنك الأهلي السعودي"},{"20","بنك الرياض"},{"05","مصرف الإنماء"},{"45","البنك السعودي الأول"}};
    final Map<String,User> users=new HashMap<>(); private final Map<String,User> tokens=new HashMap<>(); private final Map<String,Departure> departures=new LinkedHashMap<>(); private final HttpServer server;

    StandInServer() throws IOException { server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0); server.createContext("/",this::exchange); server.start(); }
    /**
     * The base address that Api's bravolor.server setting takes.
     */
    String address(){ return "http://"+InetAddress.getLoopbackAddress().getHostAddress()+":"+server.getAddress().getPort(); }
    void stop(){ server.stop(0); }
    /**
     * A refusal answers 400 with {"error":message}; a body the rules can't read is refused too.
     */
    private void exchange(HttpExchange exchange) throws IOException { int status=200; String answer; try { String auth=exchange.getRequestHeaders().getFirst("Authorization"); answer=answer(exchange.getRequestURI().getPath().substring(1),auth==null?null:tokens.get(auth.replace("Bearer ","")),new JSONObject(new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8))).toString(); } catch(Exception e){ status=400; answer="{\"error\":"+JSONObject.quote(e instanceof IllegalArgumentException?e.getMessage():"طلب غير صالح.")+"}"; } byte[] bytes=answer.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type","application/json; charset=utf-8"); exchange.sendResponseHeaders(status,bytes.length); try(OutputStream out=exchange.getResponseBody()){ out.write(bytes); } }
    private static void require(boolean ok,String refusal){ if(!ok) throw new IllegalArgumentException(refusal); }

    synchronized JSONObject answer(String path,User user,JSONObject body) throws JSONException {
        if(path.equals("login")) return login(body);
        require(user!=null,"انتهت الجلسة. سجّل الدخول مجددًا.");
        if(path.equals("delete_account")){ users.remove(user.email); tokens.values().removeIf(u -> u==user); departures.values().removeIf(d -> d.owner==user || d.match!=null && d.match.seeker==user); return new JSONObject().put("deleted",user.email); }
        if(path.startsWith("payout/")) return payout(path.substring(7),user,body);
        require(path.startsWith("command/"),"طلب غير معروف.");
        return command(path.substring(8),user,body);
    }
    /**
     * Creates the account when create is set, else checks the password; either way a new token.
     */
    private JSONObject login(JSONObject body) throws JSONException { String email=body.getString("email"), password=body.getString("password"); User user=users.get(email); if(body.optBoolean("create")){ require(user==null,"هذا البريد مسجل مسبقًا. سجّل الدخول."); user=new User(email,password); users.put(email,user); } else require(user!=null && user.password.equals(password),"البريد أو كلمة المرور غير صحيحة."); String token=UUID.randomUUID().toString(); tokens.put(token,user); return new JSONObject().put("uid",user.uid).put("email",user.email).put("token",token); }

    private JSONObject command(String name,User user,JSONObject body) throws JSONException {
        switch(name){
            case "wallet": return new JSONObject().put("balance",user.credits);
            case "my_state": { JSONObject state=new JSONObject(); for(Departure d:departures.values()) if(!d.closed && (d.owner==user || d.match!=null && d.match.seeker==user)){ state.put("departure",d.view); if(d.match!=null) state.put("match",new JSONObject().put("id",d.match.id).put("state",d.match.state).put("owner_id",d.owner.uid).put("seeker_vehicle",d.match.seekerVehicle).put("owner_confirmed",d.match.ownerConfirmed).put("seeker_confirmed",d.match.seekerConfirmed)); } return state; }
            case "save_vehicle": user.vehicle=new JSONObject().put("name",body.getString("name")).put("color",body.getString("color")).put("letters",body.getString("letters")).put("numbers",body.getString("numbers")); return user.vehicle;
            case "publish": { String id=body.getString("id"); Departure same=departures.get(id); if(same!=null){ require(same.owner==user,"البلاغ غير متاح."); return same.view; } require(body.optBoolean("consent"),"وافق على مشاركة بيانات السيارة والموقع."); require(user.vehicle!=null,"أضف بيانات المركبة أولًا."); require(departures.values().stream().noneMatch(d -> d.owner==user && !d.closed),"لديك بلاغ مغادرة نشط."); Departure d=new Departure(id,user,new JSONObject().put("id",id).put("floor",body.getString("floor")).put("zone",body.getString("zone")).put("latitude",body.getDouble("latitude")).put("longitude",body.getDouble("longitude")).put("minutes",body.getInt("minutes")).put("vehicle",user.vehicle)); departures.put(id,d); return d.view; }
            case "cancel_departure": { Departure d=departures.get(body.getString("id")); require(d!=null && d.owner==user && !d.closed,"البلاغ غير موجود."); require(d.match==null,"تمت مطابقة البلاغ. ألغِ المطابقة بدلًا منه."); d.closed=true; return new JSONObject().put("id",d.id).put("state","cancelled"); }
            case "search": { double lat=body.getDouble("latitude"), lon=body.getDouble("longitude"); List<JSONObject> rows=new ArrayList<>(); for(Departure d:departures.values()){ long metres=Math.round(metres(lat,lon,d.view.getDouble("latitude"),d.view.getDouble("longitude"))); if(!d.closed && d.match==null && d.owner!=user && metres<=1000) rows.add(new JSONObject().put("id",d.id).put("vehicle_name",d.owner.vehicle.getString("name")).put("vehicle_color",d.owner.vehicle.getString("color")).put("floor",d.view.getString("floor")).put("zone",d.view.getString("zone")).put("distance_m",metres)); } rows.sort(Comparator.comparingLong(r -> r.optLong("distance_m"))); return new JSONObject().put("rows",new JSONArray(rows)); }
            case "claim": { Departure d=departures.get(body.getString("id")); require(d!=null && !d.closed,"البلاغ لم يعد متاحًا."); require(d.owner!=user,"لا يمكنك مطابقة بلاغك."); require(d.match==null,"تمت مطابقة هذا البلاغ مع باحث آخر."); require(user.credits>0,"لا يوجد رصيد مطابقات. اشترِ باقة من موقع مُروح."); user.credits--; d.match=new Match(user); return new JSONObject().put("id",d.match.id).put("state",d.match.state); }
            case "arrived": case "confirm": case "cancel": case "dispute": return progress(name,user,body);
            default: throw new IllegalArgumentException("طلب غير معروف.");
        }
    }
    /**
     * Moves an open match on: arrived (seeker, en_route only), confirm (that side's flag; both
     * complete it and pay the leaving driver), cancel (the seeker's credit back), dispute.
     */
    private JSONObject progress(String action,User user,JSONObject body) throws JSONException { String id=body.getString("id"); Departure d=departures.values().stream().filter(x -> !x.closed && x.match!=null && x.match.id.equals(id)).findFirst().orElse(null); require(d!=null && (d.owner==user || d.match.seeker==user),"المطابقة غير موجودة."); Match m=d.match; boolean owner=d.owner==user;
        if(action.equals("dispute")){ require(body.getString("details").trim().length()>=5,"اكتب تفاصيل أوضح."); m.state="disputed"; m.details=body.getString("details"); }
        else { require(!m.state.equals("disputed"),"العملية قيد الاعتراض."); if(action.equals("arrived")){ require(!owner && m.state.equals("en_route"),"لا يمكن تسجيل الوصول الآن."); m.state="arrived"; } else if(action.equals("cancel")){ m.state="cancelled"; m.seeker.credits++; d.closed=true; } else { if(owner) m.ownerConfirmed=true; else m.seekerConfirmed=true; if(m.ownerConfirmed && m.seekerConfirmed){ m.state="completed"; d.owner.earned+=REWARD; d.closed=true; } } }
        return new JSONObject().put("state",m.state); }
    /**
     * Great-circle distance in metres on a sphere of radius 6,371 km.
     */
    private static double metres(double lat1,double lon1,double lat2,double lon2){ double p=Math.toRadians(lat2-lat1), q=Math.toRadians(lon2-lon1), a=Math.pow(Math.sin(p/2),2)+Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*Math.pow(Math.sin(q/2),2); return 2*6371000*Math.asin(Math.sqrt(a)); }

    /**
     * state, save_profile and request all answer the payout state. available is the reward
     * earned less every amount requested; reserved is what requests under review hold.
     */
    private JSONObject payout(String action,User user,JSONObject body) throws JSONException {
        int requested=0; for(JSONObject r:user.requests.values()) requested+=r.getInt("gross_halalas"); int available=user.earned-requested;
        if(action.equals("save_profile")){ String name=body.getString("account_name"), iban=body.getString("iban"), code=body.getString("bank_code"); require(body.optBoolean("consent") && PayoutRules.validName(name) && PayoutRules.validIban(iban,code),"تحقق من الاسم الإنجليزي والآيبان ومطابقة البنك."); user.profile=new JSONObject().put("account_name",name).put("iban",iban).put("bank_code",code); }
        else if(action.equals("request") && !user.requests.containsKey(body.getString("id"))){ int gross=body.getInt("gross_halalas"); require(user.profile!=null,"احفظ بيانات السحب أولًا."); require(user.requests.values().stream().noneMatch(r -> r.optString("state").equals("pending")),"لديك طلب سحب قيد المراجعة."); require(gross==available && gross>=MINIMUM,"مبلغ السحب يجب أن يساوي رصيدك المتاح ولا يقل عن ٢٠ ريالًا."); int fee=user.profile.getString("bank_code").equals("80")?0:OTHER_BANK_FEE; require(body.getInt("fee_halalas")==fee,"رسوم التحويل تغيّرت. حدّث الرصيد."); user.requests.put(body.getString("id"),new JSONObject().put("id",body.getString("id")).put("state","pending").put("gross_halalas",gross).put("net_halalas",gross-fee)); return payout("state",user,body); }
        else require(action.equals("state") || action.equals("request"),"طلب غير معروف.");
        int reserved=0; JSONArray requests=new JSONArray(); for(JSONObject r:user.requests.values()){ if(r.getString("state").equals("pending")) reserved+=r.getInt("gross_halalas"); requests.put(r); } JSONArray banks=new JSONArray(); for(String[] bank:BANKS) banks.put(new JSONObject().put("code",bank[0]).put("name",bank[1]));
        return new JSONObject().put("enabled",true).put("available_halalas",available).put("reserved_halalas",reserved).put("minimum_halalas",MINIMUM).put("other_bank_fee_halalas",OTHER_BANK_FEE).put("profile",user.profile).put("banks",banks).put("requests",requests);
    }
}
