package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * A single worker thread runs network calls one at a time, off the main thread; results are
     * posted back through main.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    Api api;
    boolean demo = true;
    boolean agentMapLoading = false;
    String tab = "Start";
    String screen = "home";
    String selected = "a";
    String rootId = "";
    String message = "";
    /**
     * Raised by every loadInventory call; a reply is applied only if its captured value still
     * matches, so only the newest request can change the page.
     */
    int requestVersion = 0;
    JSONObject agentMap;
    LinearLayout page;
    JSONObject inventoryPage;
    String inventoryServer = "a";
    String inventoryOwner = "";
    String inventoryScope = "";
    String inventoryTitle = "";
    String inventoryScan = "";
    String inventoryQuery = "";
    String inventoryClassification = "";
    boolean inventoryIssues = false;
    boolean inventoryShared = false;
    boolean inventoryLoading = false;
    boolean inventoryReader = false;
    long inventoryCursor = 0;
    /**
     * Stack of cursors for earlier pages: "Następne pliki" pushes the current cursor and
     * "Poprzednie" pops it. Starting a new listing or a new search clears it.
     */
    final ArrayDeque<Long> inventoryPages = new ArrayDeque<>();


    void agentCards(JSONObject scope, String server) {
        // A missing scope or a missing "agents" array adds no cards.
        JSONArray agents = scope == null ? null : scope.optJSONArray("agents");
        if (agents == null) return;
        for (int i = 0; i < agents.length(); i++) {
            JSONObject agent = agents.optJSONObject(i); if (agent == null) continue;
            boolean canonical = "canonical".equals(agent.optString("source"));
            String source = "VPS " + server.toUpperCase()+" · " + (canonical ? "agent SpectraHQteam" : "wykryty pakiet lub dane runtime");
            LinearLayout card = inventoryCard(agent.optString("name"), source, "agents", -16742913);
            card.addView(text(sourceStats(agent), 11, -8549475, false));
            gap(card, 8);
            LinearLayout pulse = row();
            String[] keys = {"core","work","review"}; String[] labels = {"Bazowe","Robocze","Nieustalone"};
            // keys and labels are paired by index, so both arrays must keep the same order and
            // length of three. Weight 1 with width 0 gives the three pills equal widths.
            for (int k=0; k<3; k++) {
                if (k>0) space(pulse, 5); LinearLayout pill = column(); pill.setPadding(px(7),px(7),px(7),px(7));
                pill.setBackground(shape(-591107, -1970701, 10)); pill.addView(text(bucketValue(agent,keys[k]),9.2f,-15982514,true));
                gap(pill,3); pill.addView(text(labels[k],9.2f,-8549475,false)); pulse.addView(pill,new LinearLayout.LayoutParams(0,-2,1));
            }
            card.addView(pulse); gap(card, 8); sourceRows(card, server, agent.optJSONArray("sources")); gap(card,2);
            card.addView(text("Dokładne ścieżki są pobierane z live skanu. Otwórz listę, a potem dotknij pliku, aby zobaczyć jego pełną odczytaną treść.",9.5f,-15982514,false)); gap(card,7);
            agentBucketButtons(card, server, agent); gap(card, 6); card.addView(text("Nazwy i liczniki pochodzą z ostatniego live skanu. Nieustalone nie oznacza śmieci.",9.2f,-8549475,false));
            // The shared SpectraHQteam listing is offered only on agent cards for server "a".
            if (server.equals("a")) { gap(card, 6); card.addView(modeButton("Wspólne pliki SpectraHQteam",false,()->openInventory("a","engine","","SpectraHQteam · wspólne",false,false))); }
            page.addView(card); gap(page, 9);
        }
    }
    void sharedCard(JSONObject agentScope) {
        // No card is added when the scope has no "shared" object.
        JSONObject shared = agentScope == null ? null : agentScope.optJSONObject("shared"); if (shared == null) return;
        LinearLayout card = inventoryCard("Pliki wspólne", "VPS A · źródła zespołu i dowiązania", "folder", -8239912);
        card.addView(text("Wspólne zasady i pamięć są w SpectraHQteam. Poniżej także wspólny runtime oraz pliki, do których prowadzą dowiązania kilku agentów.",11,-8549475,false));
        gap(card,8); sourceRows(card,"a",shared.optJSONArray("roots")); card.addView(modeButton("Ten sam plik u wielu agentów · "+shared.optLong("common_file_total"),true,()->openInventory("a","","","Pliki współdzielone",false,true))); page.addView(card); gap(page,12);
    }
    void scanCard(JSONObject scope, String server) {
        LinearLayout card=inventoryCard("VPS "+server.toUpperCase(),scanLabel(scope),"shield",-16742913); JSONObject s=scope==null?null:scope.optJSONObject("scan");
        // org.json's optString turns a JSON null into the text "null", so the isNull check keeps a
        // null error from counting as a problem.
        if(s!=null){ card.addView(text("Ostatni skan: "+s.optString("completed_at",s.optString("started_at","—")),9.5f,-8549475,false)); if(s.optLong("error_count")>0 || (!s.optString("error","").equals("") && !s.isNull("error"))) { gap(card,7); card.addView(modeButton("Pokaż problemy odczytu",false,()->openInventory(server,"","","Problemy skanu · VPS "+server.toUpperCase(),true,false))); } }
        page.addView(card); gap(page,9);
    }
    void agents() {
        title("Agenci i projekty", false); if(demo){hint("Połącz telefon, aby strażnik odczytał SpectraHQteam, agentów i wszystkie ich źródła plików.");page.addView(button("Przejdź do parowania",()->{tab="Profil";screen="profile";render();}));return;}
        // Until a map exists, the page shows either the loading hint or the last message, with a
        // manual read button.
        if(agentMap==null){hint(agentMapLoading?"Strażnik odczytuje mapę…":message);page.addView(button("Odczytaj mapę",()->loadAgentMap(false)));return;}
        JSONObject agentScope=agentMap.optJSONObject("agents"), projectScope=agentMap.optJSONObject("projects");
        engineCard(agentScope); scanCard(agentScope,"a");
        TextView agentsHeading=text("Agenci · VPS A",20,-15982514,true); page.addView(agentsHeading);gap(page,10); agentCards(agentScope,"a"); sharedCard(agentScope);
        TextView projectsHeading=text("Projekty · VPS B",20,-15982514,true); page.addView(projectsHeading);gap(page,10); scanCard(projectScope,"b");
        JSONArray projects=projectScope==null?null:projectScope.optJSONArray("projects"); if(projects!=null) for(int i=0;i<projects.length();i++){JSONObject p=projects.optJSONObject(i); if(p==null)continue; LinearLayout card=inventoryCard(p.optString("name"),sourceStats(p),"folder",-16742913); TextView path=text(p.optString("path"),9.8f,-8549475,false); path.setTextIsSelectable(true); card.addView(path);gap(card,9);inventoryActions(card,"b",p.optString("owner"),p.optString("name"),p.optString("path")); page.addView(card); gap(page,8);} 
        // The project agent packets section appears only when VPS B reports at least one agent.
        if(projectScope!=null&&projectScope.optJSONArray("agents")!=null&&projectScope.optJSONArray("agents").length()>0){gap(page,8); TextView agentPackets=text("Pakiety agentów w projektach · VPS B",17,-15982514,true); page.addView(agentPackets);gap(page,8); agentCards(projectScope,"b");}
        // loadAgentMap gets true only when no scan is running; during a scan the same button
        // passes false to refresh the status.
        page.addView(button(mapRunning()?"Skan trwa · odśwież status":"Skanuj wszystkie zakresy ponownie", ()->loadAgentMap(!mapRunning()))); hint("Skan obejmuje ukryte pliki, zależności, archiwa i dowiązania. Wyniki są stronicowane, bez limitu liczby plików. Liczniki opisują pozycje w poszczególnych zakresach; wspólne źródło może występować przy kilku agentach."); if(!message.isEmpty())hint(message);
    }
    void openInventory(String server, String owner, String scope, String titleText, boolean issues, boolean shared) { openInventory(server, owner, scope, titleText, issues, shared, ""); }
    void openInventory(String server, String owner, String scope, String titleText, boolean issues, boolean shared, String classification) {
        // Every new listing resets the search text, the page stack and the cursor, so paging never
        // mixes two listings. A null classification becomes "", which leaves the filter out.
        inventoryServer=server; inventoryOwner=owner; inventoryScope=scope; inventoryTitle=titleText; inventoryIssues=issues; inventoryShared=shared; inventoryClassification=classification==null?"":classification; inventoryQuery=""; inventoryPages.clear(); inventoryCursor=0;
        // The scan id comes from "agents" for server "a" and from "projects" for any other server.
        // Without a map it stays empty.
        JSONObject sc=agentMap==null?null:agentMap.optJSONObject(server.equals("a")?"agents":"projects"); inventoryScan=sc==null?"":sc.optString("scan_id"); screen="inventory"; loadInventory(0);
    }
    void loadInventory(long cursor) {
        // The page is cleared and rendered before the request starts, so the loading hint shows
        // while it runs.
        inventoryCursor=cursor; inventoryPage=null;inventoryLoading=true;screen="inventory";message="";render(); int request=++requestVersion;
        // The issues, shared and classification parameters are sent only when set. The other
        // values go through Api.q.
        String endpoint="/v1/inventory?server="+Api.q(inventoryServer)+"&scan="+Api.q(inventoryScan)+"&owner="+Api.q(inventoryOwner)+"&scope="+Api.q(inventoryScope)+"&after="+cursor+"&q="+Api.q(inventoryQuery)+(inventoryIssues?"&issues=1":"")+(inventoryShared?"&shared=1":"")+(inventoryClassification.isEmpty()?"":"&classification="+Api.q(inventoryClassification));
        // Responses of superseded requests are dropped via requestVersion.
        worker.execute(()->{try{JSONObject result=api.request(endpoint,null);main.post(()->{if(request!=requestVersion||!screen.equals("inventory"))return;inventoryPage=result;inventoryLoading=false;render();});}catch(Exception caught){main.post(()->{if(request!=requestVersion)return;inventoryLoading=false;message=caught.getMessage();if(screen.equals("inventory"))render();});}});
    }
    /**
     * A new search starts again from cursor 0 with an empty page stack.
     */
    void inventorySearch(){ EditText input=new EditText(this);input.setSingleLine(true);input.setText(inventoryQuery);input.setHint("Nazwa pliku lub fragment ścieżki"); new AlertDialog.Builder(this).setTitle("Szukaj we wszystkich wynikach").setView(input).setPositiveButton("Szukaj",(d,w)->{ inventoryQuery=input.getText().toString().trim(); inventoryPages.clear(); loadInventory(0);}).setNegativeButton("Anuluj",null).show(); }
    /**
     * The previous button appears only when the stack is non-empty, and the next button only when
     * the server's next_cursor is not JSON null. The cursor is pushed before moving on, so
     * "Poprzednie" returns to this page.
     */
    void inventoryNavigation(){ if(inventoryPage==null)return;LinearLayout bar=row();if(!inventoryPages.isEmpty()){bar.addView(modeButton("Poprzednie",false,()->loadInventory(inventoryPages.pop())),new LinearLayout.LayoutParams(0,-2,1));space(bar,6);}if(!inventoryPage.isNull("next_cursor")){bar.addView(modeButton("Następne pliki",true,()->{inventoryPages.push(inventoryCursor);loadInventory(inventoryPage.optLong("next_cursor"));}),new LinearLayout.LayoutParams(0,-2,1));}page.addView(bar);gap(page,8);}
    String classificationLabel(){ if("core".equals(inventoryClassification))return "Pliki bazowe / instalacyjne"; if("work".equals(inventoryClassification))return "Pliki robocze agenta"; if("review".equals(inventoryClassification))return "Nieustalone · do przeglądu"; return "Pełny indeks plików";}
    /**
     * Refresh reloads the current cursor and leaves the page stack untouched.
     */
    void inventory(){title(inventoryTitle,true);hint("VPS "+inventoryServer.toUpperCase()+" · "+(inventoryIssues?"Problemy odczytu":inventoryShared?"Potwierdzone wspólne pliki":classificationLabel()));LinearLayout tools=row();tools.addView(modeButton("Szukaj",false,()->inventorySearch()),new LinearLayout.LayoutParams(0,-2,1));space(tools,6);tools.addView(modeButton("Odśwież wyniki",false,()->loadInventory(inventoryCursor)),new LinearLayout.LayoutParams(0,-2,1));page.addView(tools);gap(page,8);
        // With no page yet, the hint is the loading text or, after a failure, the error message.
        if(!inventoryQuery.isEmpty())hint("Filtr: "+inventoryQuery);if(inventoryPage==null){hint(inventoryLoading?"Wczytuję pliki…":message);return;}
        hint(inventoryPage.optLong("total")+" pozycji"+("running".equals(inventoryPage.optString("status"))?" · skan trwa, kolejne pliki będą dopisywane":" · wynik zapisanego skanu"));
        // A link whose target_kind is "directory" opens as a folder. Entries with an error only
        // show a toast. remote_server and remote_path, when present, replace the listed server and
        // path. Files open through the "system" root with inventoryReader set.
        hint("Dokładne ścieżki z live skanu. Dotknij pliku, aby otworzyć jego pełną treść; folder otworzysz jako drzewo.");inventoryNavigation();JSONArray entries=inventoryPage.optJSONArray("entries");if(entries!=null)for(int i=0;i<entries.length();i++){JSONObject e=entries.optJSONObject(i);if(e==null)continue;boolean directory=e.optString("kind").equals("directory")||e.optString("target_kind").equals("directory");LinearLayout row=row();row.setPadding(px(9),px(9),px(9),px(9));row.setBackground(shape(-1,-2233616,10));icon(row,directory?"folder":"file",e.has("error")?-1539802:-16742913,21);space(row,9);LinearLayout label=column();label.addView(text(e.optString("name","plik"),11.5f,-15982514,true));gap(label,4);label.addView(text(e.optString("path"),9.5f,-8549475,false));String detail=e.has("error")?"Problem: "+e.optString("error"):e.optString("kind").equals("link")?"Dowiązanie → "+e.optString("link_target"):directory?"Folder · dotknij, aby wejść do drzewa":"Plik · dotknij, aby zobaczyć pełną treść · "+bytes(e.optLong("bytes"));if(e.optBoolean("alias"))detail+=" · cel już odczytany";if(e.has("remote_server"))detail+=" · pliki na VPS B";JSONArray reportedAgents=e.optJSONArray("agents");if(reportedAgents!=null)detail+=" · agenci: "+reportedAgents.toString(); if(e.has("classification_evidence"))detail+=" · "+e.optString("classification_evidence");JSONArray paths=e.optJSONArray("agent_paths");if(paths!=null&&paths.length()>0){StringBuilder b=new StringBuilder(" · ścieżki: ");for(int p=0;p<paths.length();p++){if(p>0)b.append(" | ");JSONObject item=paths.optJSONObject(p);if(item!=null){b.append(item.optString("agent"));b.append(": ");b.append(item.optString("path"));}}detail+=b;}gap(label,4);label.addView(text(detail,9.2f,e.has("error")?-4952814:-8549475,false));row.addView(label,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(v->{if(e.has("error")){Toast.makeText(this,e.optString("path")+" · "+e.optString("error"),Toast.LENGTH_LONG).show();return;}String location=e.optString("remote_server",inventoryServer);String remotePath=e.optString("remote_path",e.optString("path"));if(directory)openInventoryDirectory(location,remotePath);else{selected=location;rootId="system";inventoryReader=true;openFile(inventoryRelative(remotePath));}});page.addView(row);gap(page,5);}
        // The navigation bar is drawn again below the list, so paging works from either end.
        if(entries==null||entries.length()==0)hint("Brak wyników dla tego zakresu lub filtra.");inventoryNavigation();if(!message.isEmpty())hint(message);
    }

}
