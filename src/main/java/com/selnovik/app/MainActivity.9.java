package com.selnovik.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * A single worker thread runs every API call one at a time, in the order submitted, so an
     * agent request can wait behind a refresh or a pairing call.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These three lists run in parallel: index i in each belongs to the same exchange. sendAgent
     * appends to all three together so they stay the same length.
     */
    final ArrayList<String> agentQuestions = new ArrayList<>();
    final ArrayList<String> agentReplies = new ArrayList<>();
    final ArrayList<JSONObject> agentOffers = new ArrayList<>();
    Vault vault;
    Api api;
    LinearLayout page;
    ScrollView scroll;
    float unit;
    boolean demo = true, refreshing = false, operationBusy = false, agentBusy = false, disconnected = false;
    String tab = "Start", screen = "home", selected = "a", pairCode = "", message = "";
    JSONObject snapshot;

    void profile() {
        title("Profil", false);
        LinearLayout identity = column(); padded(identity, 22); identity.setBackground(shape(0xFFFFFFFF,0xFFD7E9F1,18));
        identity.addView(text("SELNOVIK",28,0xFF0C204E,true)); gap(identity,6); identity.addView(text("Twoje serwery. W jednym miejscu.",14,0xFF7D8B9D,false));
        gap(identity,22); identity.addView(text(vault.paired()?"Telefon połączony":"Połącz swój telefon",19,0xFF0C204E,true));
        gap(identity,9); identity.addView(text("Dostęp do VPS A i VPS B zatwierdzasz osobno dla tego urządzenia. Kod parowania przekaż Enzo.",14,0xFF7D8B9D,false));
        gap(identity,18);
        // A non-empty pairCode means enrollment is waiting for approval. The code and a
        // status-check button then replace the connect button.
        if(!pairCode.isEmpty()){
            // Pairing code is shown in lines of 8 characters.
            TextView code=text(pairCode.replaceAll("(.{8})(?!$)","$1\n"),22,0xFF0085FF,true); code.setTypeface(Typeface.MONOSPACE); code.setGravity(Gravity.CENTER); code.setTextIsSelectable(true); identity.addView(code);
            gap(identity,8); identity.addView(text("Skopiuj cały kod tego telefonu i przekaż Enzo.",12,0xFF7D8B9D,false)); gap(identity,16); identity.addView(button("Sprawdź zatwierdzenie",()->pair(true)));
        } else identity.addView(button(vault.paired()?"Pokaż moje serwery":"Połącz moje serwery",()->{ if(vault.paired()) showLive(); else pair(false); }));
        if(vault.paired()){ gap(identity,12); identity.addView(button("Sprawdź / odnów parowanie",()->pair(false))); }
        gap(identity,18); identity.addView(text("Enzo · agent SELNOVIK",18,0xFF0C204E,true)); gap(identity,5); identity.addView(text("Porozmawiaj o stanie VPS A i VPS B, diagnozuj problemy i zlecaj niestandardowe naprawy. Codzienne alerty, raporty, aktualizacje i cleaner działają bez rozmowy z Enzo; każda zmiana pokazuje zakres i wymaga przycisku Tak albo Nie. Agent korzysta z istniejącej subskrypcji Codex przez SELNOVIK — bez klucza API i bez dostępu do panelu Goldena.",13,0xFF7D8B9D,false));
        gap(identity,12); identity.addView(button(vault.paired()?"Otwórz agenta Enzo":"Enzo dostępny po sparowaniu",()->{ if(vault.paired()){ tab="Profil"; screen="agent"; message=""; render(); } else Toast.makeText(this,"Najpierw sparuj telefon z SELNOVIK.",Toast.LENGTH_LONG).show(); }));
        gap(identity,12); identity.addView(button(demo?"Otwórz podgląd wyglądu":"Zobacz podgląd projektu",()->{ demo=true; snapshot=demoState(); message=""; tab="Start"; screen="home"; render(); })); page.addView(identity);
        // The status message appears only when set. The fallback note is added only while
        // api.fallbackUsed is true.
        if(!message.isEmpty()) hint(message); hint("Wersja 0.16.0 · oddzielna aplikacja Android\nPołączenie HTTPS · klucz chroniony przez Android Keystore"+(api.fallbackUsed?"\nPołączenie zapasowe aktywne":""));
    }

    void agent() {
        title("Enzo · Agent",true);
        LinearLayout intro=column(); intro.setPadding(px(16),px(14),px(16),px(14)); intro.setBackground(gradient(0xFFE9F7FF,0xFFFFFFFF,0xFFCDE7F3,15));
        intro.addView(text("Porządek serwerów",17,0xFF0C204E,true)); gap(intro,5); intro.addView(text(demo?"Połącz telefon, aby Enzo mógł analizować realny stan VPS A i VPS B.":"Enzo widzi ostatni odczyt SELNOVIK: zasoby, alerty i raport strażników.",12,0xFF7D8B9D,false)); gap(intro,6); intro.addView(text("Zarządzanie z potwierdzeniem · każda operacja pokazuje zakres, ryzyko i przyciski Tak / Nie.",11,0xFF3E6B7D,false)); page.addView(intro); gap(page,12);
        // Demo mode returns before the transcript and composer are built, so no agent request can
        // be sent from the preview.
        if(demo){ page.addView(button("Przejdź do parowania",()->{ tab="Profil"; screen="profile"; render(); })); hint("Subskrypcja Codex jest używana po stronie SELNOVIK. Nie wpisujesz tu klucza API."); return; }
        renderTranscript(page,false); addAgentComposer(page,false); hint("Enzo działa na aktualnych danych SELNOVIK. Zmiana serwera nastąpi dopiero po kliknięciu Tak dla konkretnego planu.");
    }

    void renderTranscript(LinearLayout parent, boolean panel){
        // The welcome card appears only before the first question.
        if(agentQuestions.isEmpty()) { TextView welcome=text("Napisz, co dzieje się na serwerze. Enzo przeanalizuje SELNOVIK i przygotuje plan, jeśli operacja jest potrzebna.",panel?11.5f:12,0xFF7D8B9D,false); padded(welcome,panel?10:13); welcome.setBackground(shape(0xFFF7FBFD,0xFFD7E9F1,12)); parent.addView(welcome); gap(parent,8); }
        for(int index=0;index<agentQuestions.size();index++){
            TextView user=text("Ty\n"+agentQuestions.get(index),panel?11.5f:12,0xFF0C204E,false); padded(user,panel?10:13); user.setBackground(shape(0xFFDFF1FF,0,14)); parent.addView(user); gap(parent,6);
            TextView enzo=text("Enzo\n"+agentReplies.get(index),panel?11.5f:12,0xFF0C204E,false); padded(enzo,panel?10:13); enzo.setBackground(shape(0xFFFFFFFF,0xFFD7E9F1,14)); parent.addView(enzo); gap(parent,7);
            // A null offer means no plan was returned, or the reply is still pending, so no card
            // is drawn.
            if(index<agentOffers.size() && agentOffers.get(index)!=null){ agentOffer(parent, agentOffers.get(index), panel); gap(parent,8); }
        }
    }

    void agentOffer(LinearLayout parent, JSONObject offer, boolean panel){
        LinearLayout box=column(); box.setPadding(px(panel?10:13),px(panel?10:13),px(panel?10:13),px(panel?10:13)); box.setBackground(gradient(0xFFFFF7E4,0xFFFFFFFF,0xFFF3D79B,13));
        // A missing status counts as "pending". The Yes/No buttons below still need can_execute
        // and an id.
        String status=offer.optString("status","pending"); String title=offer.optString("title","Plan działania");
        LinearLayout head=row(); icon(head,"shield",status.equals("completed")?0xFF19C687:0xFFFFB600,22); space(head,8); head.addView(text(title,panel?12.5f:14,0xFF0C204E,true),new LinearLayout.LayoutParams(0,-2,1));
        box.addView(head); gap(box,6); box.addView(text(offer.optString("summary","Brak opisu"),panel?10.5f:11.5f,0xFF0C204E,false)); gap(box,5); box.addView(text("Zakres: "+offer.optString("scope","—")+"\nRyzyko: "+offer.optString("risk","—"),panel?9.5f:10.5f,0xFF7D8B9D,false));
        // An explicit JSON null is skipped as well as a missing key, so no byte figure is shown
        // for it.
        if(offer.has("expected_reclaim_bytes") && !offer.isNull("expected_reclaim_bytes")){ long bytes=offer.optLong("expected_reclaim_bytes",0); gap(box,5); box.addView(text("Zmierzony potencjał bezpiecznego odzysku: "+humanBytes(bytes),panel?9.5f:10.5f,0xFF6A42A5,true)); }
        String steps=offer.optString("steps",""); if(!steps.isEmpty()){ gap(box,5); box.addView(text("Plan:\n"+steps,panel?9.2f:10,0xFF7D8B9D,false)); }
        if(offer.has("maintenance_note") && !offer.isNull("maintenance_note")){ gap(box,5); box.addView(text(offer.optString("maintenance_note"),panel?9.5f:10.5f,0xFF8A5A00,false)); }

        // Yes/No is offered only when all three hold: the status is pending, the server allows
        // execution, and there is an id to send back.
        if("pending".equals(status) && offer.optBoolean("can_execute",false) && offer.optString("id","").length()>0){
            gap(box,9); box.addView(text(offer.optString("confirmation_text","Czy wykonać dokładnie tę operację?"),panel?10.5f:11.5f,0xFF0C204E,true)); gap(box,7);
            // Sizes are in raw pixels scaled by unit, so they track the layout scale, not the
            // system font setting.
            LinearLayout decision=row(); TextView yes=button("Tak, wykonaj",()->confirmAction(offer,true)); yes.setTextSize(TypedValue.COMPLEX_UNIT_PX,(panel?11:12)*unit); decision.addView(yes,new LinearLayout.LayoutParams(0,-2,1)); space(decision,7);
            TextView no=modeButton("Nie",false,()->confirmAction(offer,false)); no.setTextSize(TypedValue.COMPLEX_UNIT_PX,(panel?11:12)*unit); decision.addView(no,new LinearLayout.LayoutParams(0,-2,1)); box.addView(decision);
        } else if("executing".equals(status)){ gap(box,7); box.addView(text("Enzo wykonuje zatwierdzoną operację…",panel?10.5f:11.5f,0xFF0085FF,true)); }
        else if("completed".equals(status)){ gap(box,7); box.addView(text("✓ Wykonano: "+offer.optString("result","operacja zakończona"),panel?10.5f:11.5f,0xFF19C687,true)); }
        else if("cancelled".equals(status)){ gap(box,7); box.addView(text("Operacja odrzucona. Nic nie zmieniono.",panel?10.5f:11.5f,0xFF7D8B9D,false)); }
        else if("failed".equals(status)){ gap(box,7); box.addView(text("Nie wykonano: "+offer.optString("error","operacja zakończyła się błędem"),panel?10.5f:11.5f,0xFFE84B3C,true)); }
        else if(!offer.optBoolean("can_execute",false)){ gap(box,7); box.addView(text("Najpierw wybierz konkretne elementy w raporcie. Ta karta nie wykonuje zmian.",panel?10.5f:11.5f,0xFF7D8B9D,false));
            // The scope picker appears only for updates or disk_cleanup cards that carry at least
            // one non-empty option list.
            String kind=offer.optString("kind"); if(("updates".equals(kind)||"disk_cleanup".equals(kind)) && ((offer.optJSONArray("update_options")!=null && offer.optJSONArray("update_options").length()>0) || (offer.optJSONArray("cleanup_options")!=null && offer.optJSONArray("cleanup_options").length()>0))){ gap(box,7); box.addView(modeButton("Wybierz zakres",true,()->showSelectionDialog(offer))); }
        }
        parent.addView(box);
    }

    void addAgentComposer(LinearLayout parent, boolean panel){
        final EditText input=new EditText(this); input.setTextSize(TypedValue.COMPLEX_UNIT_PX,(panel?13:14)*unit); input.setTextColor(0xFF0C204E); input.setHintTextColor(0xFF7D8B9D); input.setHint("Np. przeanalizuj miejsce albo zaktualizuj VPS B"); input.setGravity(Gravity.TOP|Gravity.START); input.setMinLines(panel?2:3); input.setMaxLines(panel?4:6); input.setPadding(px(12),px(10),px(12),px(10)); input.setBackground(shape(0xFFFFFFFF,0xFFD7E9F1,13)); parent.addView(input,new LinearLayout.LayoutParams(-1,px(panel?78:100))); gap(parent,7);
        // The button is disabled while a reply is pending. sendAgent also checks agentBusy, in
        // case a tap arrives before the next render.
        TextView send=button(agentBusy?"Enzo analizuje…":"Wyślij do Enzo",()->sendAgent(input.getText().toString())); send.setEnabled(!agentBusy); send.setAlpha(agentBusy?.55f:1); parent.addView(send);
    }

    void sendAgent(String value){
        // Blank input is rejected before the busy check, so the user still gets the toast while
        // Enzo is busy.
        String question=value==null?"":value.trim(); if(question.isEmpty()){ Toast.makeText(this,"Napisz pytanie do Enzo.",Toast.LENGTH_SHORT).show(); return; } if(agentBusy) return;
        // The index is taken before appending. A placeholder reply and a null offer hold that
        // slot, so the transcript shows the question right away.
        final int index=agentQuestions.size(); agentQuestions.add(question); agentReplies.add("Analizuję aktualny odczyt SELNOVIK…"); agentOffers.add(null); agentBusy=true; render(); String target=agentTarget();
        // An empty reply counts as a failure. The bounds checks keep a late response from writing
        // past the lists. On failure the offer stays null.
        worker.execute(()->{ try{ JSONObject result=api.request("/v1/agent",new JSONObject().put("text",question).put("target",target)); String reply=result.optString("text","").trim(); if(reply.isEmpty()) throw new Exception("Enzo zwrócił pustą odpowiedź."); JSONObject offer=result.optJSONObject("action_offer"); main.post(()->{ if(index<agentReplies.size()) agentReplies.set(index,reply); if(index<agentOffers.size()) agentOffers.set(index,offer); agentBusy=false; render(); }); }catch(Exception error){ main.post(()->{ if(index<agentReplies.size()) agentReplies.set(index,"Nie udało się połączyć z Enzo. "+error.getMessage()); agentBusy=false; render(); }); } });
    }

    /**
     * On per-server screens the question targets the selected server. Everywhere else it targets
     * both.
     */
    String agentTarget(){ return screen.equals("server")||screen.equals("files")||screen.equals("reader") ? selected : "both"; }

    void confirmAction(JSONObject offer,boolean confirmed){
        String id=offer.optString("id","");
        // Without an id the server cannot match the offer, so nothing is sent or changed.
        if(id.isEmpty()) return;
        if(!confirmed){
            // The card shows "cancelled" at once. A failed cancel request is ignored, so the card
            // keeps showing that state.
            try{ offer.put("status","cancelled"); }catch(Exception ignored){}
            render();
            worker.execute(()->{
                try{ api.request("/v1/action/cancel", new JSONObject().put("id", id).put("confirmation", "no")); }
                catch(Exception ignored){}
            });
            return;
        }
        final String kind=offer.optString("kind");
        try{ offer.put("status","executing"); }catch(Exception ignored){}
        beginOperationProgress(kind, offerTarget(offer), offerSelectionCount(offer), "Strażnik wykonuje zatwierdzony zakres…", "Operacja została zaakceptowana w czacie Enzo.");
        worker.execute(()->{
            try{
                // Posted to the main thread, because the progress UI must not be touched from the
                // worker.
                main.post(()->operationStep(operationWorkingStage(kind), operationWorkingCurrent(kind, offerTargetLabel(offer))));
                JSONObject result=api.request("/v1/action/execute",new JSONObject().put("id",id).put("confirmation","yes"));
                // The server's status wins when present; otherwise "completed" is stored. The
                // offer is mutated only on the main thread.
                main.post(()->{ try{ offer.put("status",result.optString("status","completed")).put("result",result); }catch(Exception ignored){} finishOperationProgress(true, result.optString("summary","Strażnik zakończył działanie.")); });
            }catch(Exception error){ main.post(()->{ try{ offer.put("status","failed").put("error",error.getMessage()); }catch(Exception ignored){} finishOperationProgress(false, "Operacja nie została wykonana: "+error.getMessage()); }); }
        });
    }

    /**
     * Clears the demo snapshot so no preview data shows while the first live state loads.
     */
    void showLive(){ demo=false; snapshot=new JSONObject(); message="Łączę z serwerami…"; tab="Start"; screen="home"; render(); refresh(); }

    void pair(boolean status){
        message="Sprawdzam połączenie…"; render();
        // Polling status sends no body. A new enrollment sends the device's manufacturer and model
        // as its name.
        worker.execute(()->{ try{ JSONObject result=api.request(status?"/v1/enroll/status":"/v1/enroll",status?null:new JSONObject().put("name",Build.MANUFACTURER+" "+Build.MODEL));
                // When the response carries no "code", the code already shown is kept.
                main.post(()->{ if(result.optBoolean("approved")){ vault.paired(true); pairCode=""; showLive(); } else if(result.optBoolean("expired")){ pairCode=""; message="Kod wygasł. Wybierz Połącz moje serwery, aby uzyskać nowy kod."; render(); } else { pairCode=result.optString("code",pairCode); message="Czekam na zatwierdzenie tego telefonu przez właściciela."; render(); } }); }
            catch(Exception e){ main.post(()->{ message=e.getMessage(); render(); }); } });
    }

    void refresh(){
        // Skipped while a refresh or an operation is in progress, so live state does not overwrite
        // an operation's progress view.
        if(refreshing || operationBusy) return;
        refreshing=true;
        // If demo was switched on while the request ran, the result is dropped. Scroll position is
        // read before render and restored after layout, so periodic refreshes do not jump the
        // page.
        worker.execute(()->{ try{ JSONObject result=api.request("/v1/state",null); main.post(()->{ refreshing=false; if(demo) return; snapshot=result; disconnected=false; if(screen.equals("home")||screen.equals("server")||screen.equals("servers")){ message=result.optBoolean("stale")?"Pomiar jest nieaktualny — sprawdź połączenie z serwerami.":""; int y=scroll.getScrollY(); render(); scroll.post(()->scroll.scrollTo(0,y)); } }); }
            catch(Exception e){ main.post(()->{ refreshing=false; if(demo) return; disconnected=true; if(screen.equals("home")||screen.equals("server")||screen.equals("servers")){ message="Nie udało się odświeżyć danych. "+e.getMessage(); render(); } }); } });
    }

}
