package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Telemetry polling gets its own single-thread executor so it never queues behind a long
     * execute request on worker.
     */
    final ExecutorService worker=Executors.newSingleThreadExecutor(), monitorWorker=Executors.newSingleThreadExecutor();
    final Handler main=new Handler(Looper.getMainLooper());
    Api api; boolean demo=true; JSONObject snapshot; String screen="home", message="";
    boolean operationBusy=false, operationHidden=false;
    String operationKind="", operationTarget="both"; int operationTotal=0; long operationStartedAt=0;
    final ArrayList<String> operationEvents=new ArrayList<>();
    Dialog operationDialog; OperationRing operationRing; TextView operationPercent, operationStage, operationCount, operationCurrent;
    TextView operationMetrics, operationElapsed, operationLog, operationClose;
    String clipboardServer="", clipboardPath="", clipboardName="", clipboardMode="";

    JSONObject clipboardEntry;
    void executeSelectedFromSheet(Dialog dialog, JSONObject offer, JSONArray categories, boolean[] selected){
        if(selectedCount(selected)==0){Toast.makeText(this,"Zaznacz co najmniej jedną pozycję.",Toast.LENGTH_SHORT).show(); return;}
        // The sheet is dismissed only after the payload is built, so a failing selectionPayload
        // leaves it open and shows a toast.
        try{JSONObject payload=selectionPayload(offer,categories,selected); dialog.dismiss(); executePreparedSelection(offer.optString("kind"),offerTarget(offer),offer.optString("service",null),payload);}
        catch(Exception e){Toast.makeText(this,"Nie udało się wykonać wyboru: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    }
    /**
     * Update groups are counted by their "packages" array and every other kind by "categories". A
     * null selection gives 0, and keys whose value is not an object are skipped.
     */
    int selectionCount(JSONObject selection,String kind){int count=0; if(selection==null) return 0; Iterator<String> it=selection.keys(); while(it.hasNext()){JSONObject group=selection.optJSONObject(it.next()); if(group==null)continue; JSONArray a=group.optJSONArray("updates".equals(kind)?"packages":"categories"); if(a!=null)count+=a.length();} return count;}
    /**
     * Any file_ offer counts as one element. An updates offer without selected_updates falls
     * through to cleanup_categories, and 0 when that is missing too.
     */
    int offerSelectionCount(JSONObject offer){if(offer==null)return 0; String kind=offer.optString("kind"); if(kind.startsWith("file_")) return 1; JSONArray selected=offer.optJSONArray("selected_updates"); if("updates".equals(kind)&&selected!=null) return selected.length(); JSONArray categories=offer.optJSONArray("cleanup_categories"); return categories!=null?categories.length():0;}
    void executePreparedSelection(String kind,String target,String service,JSONObject selection){
        // In demo mode nothing is sent, and only an explanation is shown.
        if(demo){new AlertDialog.Builder(this).setTitle("Wykonaj").setMessage("Po sparowaniu wybrany zakres zostanie przygotowany i wykonany po Twojej akceptacji.").setPositiveButton("Rozumiem",null).show(); return;}
        beginOperationProgress(kind,target,selectionCount(selection,kind),"Strażnik przygotowuje dokładny zakres…","Sprawdzam, czy lista nie zmieniła się od raportu.");
        // The offer is requested again just before executing, so a list that changed since the
        // report (no can_execute or an empty id) aborts with an error instead of running a stale
        // scope. All view updates go through main because this runs on the worker thread.
        worker.execute(()->{try{JSONObject offer=requestActionOffer(kind,target,service,selection); if(!offer.optBoolean("can_execute",false)||offer.optString("id","").isEmpty()) throw new Exception("Zakres zmienił się podczas raportu. Uruchom Raport ponownie."); main.post(()->operationStep("Zakres potwierdzony","Przekazuję zatwierdzone elementy do wykonawcy SELNOVIK.")); JSONObject result=api.request("/v1/action/execute",new JSONObject().put("id",offer.optString("id")).put("confirmation","yes")); main.post(()->finishOperationProgress(true,result.optString("summary","Strażnik zakończył działanie.")));}catch(Exception e){main.post(()->finishOperationProgress(false,"Operacja nie została wykonana: "+e.getMessage()));}});
    }
    void executeDirectOffer(JSONObject offer){
        if(demo){new AlertDialog.Builder(this).setTitle("Wykonaj").setMessage("Po sparowaniu strażnik wykona dokładnie pokazany zakres.").setPositiveButton("Rozumiem",null).show(); return;}
        // The id is read on the main thread before the worker starts. No second offer request is
        // made here, unlike executePreparedSelection.
        String kind=offer.optString("kind"); beginOperationProgress(kind,offerTarget(offer),offerSelectionCount(offer),"Strażnik wykonuje zatwierdzony zakres…","Przekazuję zadanie do wykonawcy SELNOVIK."); String id=offer.optString("id");
        worker.execute(()->{try{main.post(()->operationStep(operationWorkingStage(kind),operationWorkingCurrent(kind,offerTargetLabel(offer)))); JSONObject result=api.request("/v1/action/execute",new JSONObject().put("id",id).put("confirmation","yes")); main.post(()->finishOperationProgress(true,result.optString("summary","Strażnik zakończył działanie.")));}catch(Exception e){main.post(()->finishOperationProgress(false,"Operacja nie została wykonana: "+e.getMessage()));}});
    }
    String operationLabel(String kind){return "updates".equals(kind)?"Aktualizacja systemu":"disk_cleanup".equals(kind)?"Cleaner i odzyskiwanie miejsca":"file_copy".equals(kind)?"Kopiowanie pliku":"file_move".equals(kind)?"Przenoszenie pliku":"file_rename".equals(kind)?"Zmiana nazwy":"file_delete".equals(kind)?"Usuwanie pliku":"Działanie strażnika";}
    /**
     * file_delete is tested before the generic file_ prefix so deletes get the trash icon.
     */
    String operationIcon(String kind){return "file_delete".equals(kind)?"trash":kind.startsWith("file_")?"file":"updates".equals(kind)?"refresh":"disk";}
    int operationTint(String kind){return "file_delete".equals(kind)?0xffe84b3c:"disk_cleanup".equals(kind)?0xff9052eb:0xff0085ff;}
    String operationWorkingStage(String kind){return kind.startsWith("file_")?"Wykonuję zatwierdzoną operację na plikach…":"Instalowanie wybranych elementów…";}
    String operationWorkingCurrent(String kind,String target){return (kind.startsWith("file_")?"Wykonawca zmienia dokładnie wskazany zakres na ":"Wykonawca pracuje na ")+target+".";}
    /**
     * "<key>_percent" wins and gets a "%" when it lacks one, so "42" becomes "42%" and "42%" is
     * kept as is. Otherwise metrics.<key> is used, and an em dash when neither exists.
     */
    String operationMetricValue(JSONObject s,String key){String empty="—"; if(s==null)return empty; String percent=s.optString(key+"_percent",""); if(!percent.isEmpty())return percent.endsWith("%")?percent:percent+"%"; JSONObject metrics=s.optJSONObject("metrics"); return metrics!=null?metrics.optString(key,empty):empty;}
    /**
     * Only "a" or "b" give one line. Any other target, such as the default "both", gives one line
     * per server, which matches the two-line limit on operationMetrics.
     */
    String operationMetricsText(String target){if("a".equals(target)||"b".equals(target)){JSONObject s=server(target); return "VPS "+target.toUpperCase()+"  ·  CPU "+operationMetricValue(s,"cpu")+"  ·  RAM "+operationMetricValue(s,"memory")+"  ·  Dysk "+operationMetricValue(s,"disk");} return "VPS A  CPU "+operationMetricValue(server("a"),"cpu")+"  ·  RAM "+operationMetricValue(server("a"),"memory")+"  ·  Dysk "+operationMetricValue(server("a"),"disk")+"\nVPS B  CPU "+operationMetricValue(server("b"),"cpu")+"  ·  RAM "+operationMetricValue(server("b"),"memory")+"  ·  Dysk "+operationMetricValue(server("b"),"disk");}
    String operationNoun(){return "updates".equals(operationKind)?"pakietów":"disk_cleanup".equals(operationKind)?"kategorii":"elementów";}
    void beginOperationProgress(String kind,String target,int total,String stage,String detail){
        // Order matters here. operationKind and operationTotal are set before the sheet is built
        // because its labels read them. The sheet is shown before operationStep, which returns
        // early while operationDialog is null. Telemetry is scheduled last because it only starts
        // once operationBusy is true and the dialog exists. removeCallbacks before post keeps a
        // single ticker running.
        operationBusy=true; operationHidden=false; operationKind=kind; operationTarget=target; operationTotal=Math.max(0,total); operationStartedAt=SystemClock.elapsedRealtime(); operationEvents.clear(); message=""; render(); showOperationProgress(); operationStep(stage,detail); main.removeCallbacks(operationTicker); main.post(operationTicker); scheduleOperationTelemetry();
    }
    void showOperationProgress(){
        // Any previous sheet is dismissed so only one progress dialog exists at a time.
        if(operationDialog!=null)operationDialog.dismiss(); Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout wrap=sheetSurface(); sheetHandle(wrap);
        LinearLayout top=row(); icon(top,operationIcon(operationKind),operationTint(operationKind),30); space(top,10); LinearLayout titles=column(); titles.addView(text(operationLabel(operationKind),19,0xff0c204e,true)); gap(titles,3); titles.addView(text(sheetTargetLabel(operationTarget)+" · Strażnik SELNOVIK",10.5f,0xff7d8b9d,false)); top.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); wrap.addView(top); gap(wrap,8);
        FrameLayout ringWrap=new FrameLayout(this); operationRing=new OperationRing(this,0xff0085ff); FrameLayout.LayoutParams ringParams=new FrameLayout.LayoutParams(px(154),px(154),Gravity.CENTER); ringWrap.addView(operationRing,ringParams); operationPercent=text("W TOKU",18,0xff0c204e,true); operationPercent.setGravity(Gravity.CENTER); ringWrap.addView(operationPercent,new FrameLayout.LayoutParams(px(120),px(120),Gravity.CENTER)); wrap.addView(ringWrap,new LinearLayout.LayoutParams(-1,px(160))); gap(wrap,2);
        operationStage=text("Strażnik przygotowuje…",14,0xff0c204e,true); operationStage.setGravity(Gravity.CENTER); operationStage.setMaxLines(2); operationStage.setEllipsize(TextUtils.TruncateAt.END); wrap.addView(operationStage,new LinearLayout.LayoutParams(-1,-2)); gap(wrap,7);
        operationCount=text("Zakres: "+operationTotal+" "+operationNoun()+" · tylko zatwierdzone elementy",11.5f,0xff7d8b9d,false); operationCount.setGravity(Gravity.CENTER); wrap.addView(operationCount,new LinearLayout.LayoutParams(-1,-2)); gap(wrap,8);
        LinearLayout currentBox=column(); currentBox.setPadding(px(12),px(9),px(12),px(9)); currentBox.setBackground(shape(0xfff5fafe,0xffd9eaf2,12)); currentBox.addView(text("AKTUALNY ETAP",9,0xff6f8495,true)); gap(currentBox,3); operationCurrent=text("Czekam na wykonawcę…",12,0xff0c204e,false); operationCurrent.setMaxLines(2); operationCurrent.setEllipsize(TextUtils.TruncateAt.END); currentBox.addView(operationCurrent); wrap.addView(currentBox); gap(wrap,7);
        operationMetrics=text(operationMetricsText(operationTarget),10.5f,0xff3e6b7d,false); operationMetrics.setPadding(px(11),px(8),px(11),px(8)); operationMetrics.setBackground(shape(0xffeaf7fc,0,10)); operationMetrics.setMaxLines(2); operationMetrics.setEllipsize(TextUtils.TruncateAt.END); wrap.addView(operationMetrics); gap(wrap,8);
        // The fixed-height log box and five max lines match the five events that operationEvent
        // keeps.
        wrap.addView(text("PRZEBIEG OPERACJI",9,0xff6f8495,true)); gap(wrap,4); operationLog=text("Uruchamiam strażnika…",10.5f,0xff0c204e,false); operationLog.setGravity(Gravity.TOP|Gravity.START); operationLog.setMaxLines(5); operationLog.setEllipsize(TextUtils.TruncateAt.END); operationLog.setPadding(px(11),px(9),px(11),px(9)); operationLog.setBackground(shape(0xfff8fbfe,0xffe0ecf2,11)); wrap.addView(operationLog,new LinearLayout.LayoutParams(-1,px(83))); gap(wrap,7);
        // Back and outside taps are disabled while running, so the sheet closes only through
        // hideOperationProgress. finishOperationProgress turns them back on.
        operationElapsed=text("Czas trwania: 0:00",10.5f,0xff7d8b9d,false); operationElapsed.setGravity(Gravity.CENTER); wrap.addView(operationElapsed); gap(wrap,8); operationClose=modeButton("Ukryj postęp",false,()->hideOperationProgress()); wrap.addView(operationClose); dialog.setContentView(wrap); operationDialog=dialog; presentSheet(dialog,true); dialog.setCanceledOnTouchOutside(false); dialog.setCancelable(false);
    }
    // -1 puts the ring into its indeterminate "in progress" state
    void operationStep(String stage,String current){if(operationDialog==null)return; if(operationStage!=null)operationStage.setText(stage); if(operationCurrent!=null)operationCurrent.setText(current); if(operationPercent!=null)operationPercent.setText("W TOKU"); if(operationRing!=null)operationRing.setState(-1,0xff0085ff); operationEvent(stage);}
    // keeps the last five distinct events, each stamped with the time
    void operationEvent(String value){if(operationLog==null||value==null||value.isEmpty())return; String last=operationEvents.isEmpty()?"":operationEvents.get(operationEvents.size()-1); if(last.endsWith(value))return; String time=new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date()); operationEvents.add(time+"  ·  "+value); while(operationEvents.size()>5)operationEvents.remove(0); StringBuilder b=new StringBuilder(); for(String e:operationEvents){if(b.length()>0)b.append("\n"); b.append(e);} operationLog.setText(b.toString());}
    // polls server state every 3 s while the progress sheet is open and the operation runs
    void scheduleOperationTelemetry(){if(operationDialog==null||!operationBusy)return; monitorWorker.execute(()->{try{JSONObject state=api.request("/v1/state",null); main.post(()->{if(operationDialog!=null&&operationBusy){snapshot=state; if(operationMetrics!=null)operationMetrics.setText(operationMetricsText(operationTarget));}});}catch(Exception ignored){} main.postDelayed(()->scheduleOperationTelemetry(),3000);});}
    /**
     * operationBusy stays true, so finishOperationProgress still runs when the worker returns.
     * Because operationDialog becomes null, the telemetry loop stops at its next check and the
     * result arrives as a dialog.
     */
    void hideOperationProgress(){if(operationDialog==null)return; operationHidden=true; Dialog d=operationDialog; operationDialog=null; d.dismiss(); main.removeCallbacks(operationTicker); message="Operacja nadal trwa w tle. Strażnik pokaże wynik po zakończeniu."; render();}
    /**
     * The view references are nulled so late callbacks (operationStep, telemetry) find nothing to
     * update. reloadFiles is read before render() runs.
     */
    void closeOperationProgress(){boolean reloadFiles=operationKind.startsWith("file_")&&screen.equals("files"); if(operationDialog!=null){Dialog d=operationDialog; operationDialog=null; d.dismiss();} main.removeCallbacks(operationTicker); operationHidden=false; operationRing=null; operationPercent=null; operationStage=null; operationCount=null; operationCurrent=null; operationMetrics=null; operationElapsed=null; operationLog=null; operationClose=null; message=""; render(); if(reloadFiles)loadFiles();}
    /**
     * A hidden or missing sheet means the result is shown in a separate dialog, then the caller
     * returns. Otherwise the open sheet switches to its final state and becomes dismissable. Only
     * a successful file_move clears the clipboard; a failed move or a copy keeps it. Either path
     * reloads files when on the files screen and refreshes state otherwise.
     */
    void finishOperationProgress(boolean ok,String summary){boolean fileOperation=operationKind.startsWith("file_"); boolean reloadFiles=fileOperation&&screen.equals("files"); operationBusy=false; main.removeCallbacks(operationTicker); if(ok&&"file_move".equals(operationKind)){clipboardServer=""; clipboardPath=""; clipboardName=""; clipboardMode=""; clipboardEntry=null;} String title=ok?(fileOperation?operationLabel(operationKind)+" zakończona":"Aktualizacja zakończona"):"Operacja nie została wykonana"; String stage=ok?"Operacja zakończona pomyślnie":"Operacja zatrzymana z błędem"; String detail=ok?(fileOperation?"Strażnik sprawdził wynik i odświeży katalog.":"Strażnik sprawdził odpowiedź wykonawcy SELNOVIK."):(summary!=null&&!summary.isEmpty()?summary:"Sprawdź stan serwera i uruchom Raport ponownie."); message=ok?(fileOperation?"Operacja zakończona — odświeżam katalog.":"Operacja zakończona — sprawdzam nowy stan serwera."):"Operacja nie została wykonana: "+detail; if(operationDialog==null||operationHidden){operationHidden=false; render(); showOperationResult(title,summary,ok); if(reloadFiles)loadFiles(); else refresh(); return;} operationStep(stage,detail); if(operationRing!=null)operationRing.setState(ok?100:0,ok?0xff19c687:0xffe84b3c); if(operationPercent!=null)operationPercent.setText(ok?"GOTOWE":"BŁĄD"); if(operationCount!=null)operationCount.setText(ok?"Zatwierdzony zakres został zakończony.":"Zakres nie został zastosowany."); if(operationClose!=null){operationClose.setText("Zamknij"); operationClose.setOnClickListener(v->closeOperationProgress());} operationEvent(ok?(fileOperation?"Katalog odświeżony po wykonaniu.":"Sprawdzanie usług zakończone."):"Odpowiedź wykonawcy wymaga uwagi."); if(operationDialog!=null){operationDialog.setCanceledOnTouchOutside(true); operationDialog.setCancelable(true);} render(); if(reloadFiles)loadFiles(); else refresh();}
}
