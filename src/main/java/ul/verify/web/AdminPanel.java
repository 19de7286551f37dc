/*
 * Builds the admin page that sorts every row of solicitudes into three tabs by status, each card
 * carrying buttons that POST the row id to /approve, /reject or /delete. The first view is filled
 * on the server: rows are turned into escaped card HTML and injected by a script appended after
 * the static template. After each button press, the page's own loadData script fetches /admin/data
 * and rebuilds the same cards in the browser. The server-side and browser-side card markup must
 * stay alike, or the page changes after the first action.
 */
package ul.verify.web;

import fi.iki.elonen.NanoHTTPD;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ul.verify.db.Database;

/**
 * Holds only the Database; each render call runs a fresh query, so the page always reflects the
 * table at request time.
 */
public class AdminPanel {

    private final Database db;

    public AdminPanel(Database db) {
        this.db = db;
    }

    /**
     * Returns the whole page as one HTML response; a failed query still yields the page with
     * whichever cards were built before the error.
     */
    public NanoHTTPD.Response render() {

        // The static template ends after its script without closing body or html; those closing
        // tags are appended at the end of render. Its loadData is never called on page load, only
        // after an action, so the initial card lists come from the script appended below.
        String html = """
<html>
<head>
    <meta charset='UTF-8'>
    <title>Panel Admin</title>
    <link rel="icon" type="image/png" href="/favicon.ico">
    <link rel="stylesheet" href="https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.5.0/css/all.min.css">
    <style>
        * { margin:0; padding:0; box-sizing:border-box; font-family: Arial; }

        body {
            background: #f4f6f8;
            display: flex;
            flex-direction: column;
            min-height: 100vh;
        }

        header {
            display: flex;
            justify-content: space-between;
            align-items: center;
            background: linear-gradient(90deg, #0a0a3c, #1761a0);
            padding: 16px 40px;
            color: white;
        }

        .container { padding: 30px; }

        .tabs {
            display: flex;
            gap: 10px;
            margin-bottom: 20px;
        }

        .tab {
            padding: 10px 18px;
            border-radius: 10px;
            background: #e0e0e0;
            cursor: pointer;
            font-weight: bold;
        }

        .tab.active {
            background: #0a0a3c;
            color: white;
        }

        .card {
            background: white;
            padding: 18px;
            border-radius: 12px;
            margin-bottom: 15px;
            box-shadow: 0 4px 12px rgba(0,0,0,0.1);
        }

        .label {
            font-weight: bold;
            color: #1761a0;
        }

        .actions { margin-top: 10px; }

        button {
            padding: 8px 14px;
            border: none;
            border-radius: 8px;
            cursor: pointer;
            margin-right: 5px;
        }

        .approve { background: #28a745; color:white; }
        .reject { background: #dc3545; color:white; }
        .delete { background: #6c757d; color:white; }
        .notification {
                    position: fixed;
                    top: 20px;
                    right: 20px;
                    background: linear-gradient(90deg, #0a0a3c, #1761a0);
                    color: white;
                    padding: 12px 18px;
                    border-radius: 10px;
                    box-shadow: 0 5px 20px rgba(0,0,0,0.2);
                    opacity: 0;
                    transform: translateY(-20px);
                    transition: 0.3s;
                    z-index: 999;
                }
                .notification.show {
                    opacity: 1;
                    transform: translateY(0);
                }
    </style>
</head>
<body>

<header>
    <h1><i class="fas fa-shield-alt"></i> Panel Admin</h1>
</header>
<div id="notif" class="notification"></div>
<div class="container">

    <div class="tabs">
        <div class="tab active" data-tab="pendientes">⏱ Pendientes</div>
        <div class="tab" data-tab="aprobadas">✔ Aprobadas</div>
        <div class="tab" data-tab="rechazadas">✖ Rechazadas</div>
    </div>

    <div id="pendientes"></div>
    <div id="aprobadas" style="display:none;"></div>
    <div id="rechazadas" style="display:none;"></div>

</div>

<script>
    document.querySelectorAll('.tab').forEach(tab => {
        tab.addEventListener('click', () => {
            document.querySelectorAll('.tab').forEach(t => t.classList.remove('active'));
            tab.classList.add('active');

            document.querySelectorAll('#pendientes, #aprobadas, #rechazadas')
                .forEach(c => c.style.display = 'none');

            document.getElementById(tab.dataset.tab).style.display = 'block';
        });
    });

    function esc(v) {
        return String(v).replace(/[&<>"'`]/g, c => ({'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;','`':'&#96;'}[c]));
    }

    function loadData() {
                fetch('/admin/data')
                .then(res => res.json())
                .then(data => {

                    let pendientes = "";
                    let aprobadas = "";
                    let rechazadas = "";

                    data.forEach(s => {

                        let card = `
                        <div class='card'>
                            <p><span class='label'>MC Username:</span> ${esc(s.username)}</p>
                            <p><span class='label'>Discord:</span> ${esc(s.discord)}</p>
                            <p><span class='label'>Email:</span> ${esc(s.email)}</p>
                            <p><span class='label'>Motivo:</span> ${esc(s.reason)}</p>
                            <div class='actions'>
                        `;

                        if (s.status === "PENDIENTE") {
                            pendientes += card +
                            `<button class='approve' onclick="accion('/approve',${s.id})">Aprobar</button>
                             <button class='reject' onclick="accion('/reject',${s.id})">Rechazar</button>
                             <button class='delete' onclick="accion('/delete',${s.id})">Eliminar</button>
                             </div></div>`;
                        }

                        else if (s.status === "APROBADO") {
                            aprobadas += card +
                            `<button class='delete' onclick="accion('/delete',${s.id})">Eliminar</button>
                             </div></div>`;
                        }

                        else {
                            rechazadas += card +
                            `<button class='approve' onclick="accion('/approve',${s.id})">Aprobar</button>
                             <button class='delete' onclick="accion('/delete',${s.id})">Eliminar</button>
                             </div></div>`;
                        }

                    });

                    document.getElementById("pendientes").innerHTML = pendientes;
                    document.getElementById("aprobadas").innerHTML = aprobadas;
                    document.getElementById("rechazadas").innerHTML = rechazadas;

                });
            }

    function showNotif(msg) {
                 const n = document.getElementById("notif");
                 n.innerText = msg;
                 n.classList.add("show");

                 setTimeout(() => {
                     n.classList.remove("show");
                 }, 2500);
             }

             function accion(url, id) {
                 fetch(url, {
                     method: 'POST',
                     headers: {'Content-Type':'application/x-www-form-urlencoded'},
                     body: 'id=' + id
                 })
                 .then(res => res.text())
                 .then(msg => {
                     showNotif(msg);
                     loadData(); // 🔥 recarga SOLO datos, no la página
                 });
             }

</script>
""";

        // One buffer per tab, matching the ids pendientes, aprobadas and rechazadas in the
        // template.
        StringBuilder pendientes = new StringBuilder();
        StringBuilder aprobadas = new StringBuilder();
        StringBuilder rechazadas = new StringBuilder();

        try {
            // Selects every row with no ORDER BY, so cards appear in whatever order SQLite returns
            // them.
            PreparedStatement ps = db.getConnection().prepareStatement("SELECT * FROM solicitudes");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // The id is an int, so it goes into the onclick handlers unescaped while every
                // text column passes through escape.
                int id = rs.getInt("id");

                // The card leaves its actions div and outer card div open; each status branch
                // appends its buttons and then the closing pair of tags.
                String card = "<div class='card'>" +
                        "<p><span class='label'>MC Username:</span> " + escape(rs.getString("username")) + "</p>" +
                        "<p><span class='label'>Discord:</span> " + escape(rs.getString("discord")) + "</p>" +
                        "<p><span class='label'>Email:</span> " + escape(rs.getString("email")) + "</p>" +
                        "<p><span class='label'>Motivo:</span> " + escape(rs.getString("reason")) + "</p>" +
                        "<div class='actions'>";

                String status = rs.getString("status");

                // The match ignores case here, while the browser's loadData compares with ===, so
                // a value such as "pendiente" lands in Pendientes on first load but in Rechazadas
                // after any action.
                if (status.equalsIgnoreCase("PENDIENTE")) {
                    pendientes.append(card)
                            .append("<button class='approve' onclick=\"accion('/approve',").append(id).append(")\">Aprobar</button>")
                            .append("<button class='reject' onclick=\"accion('/reject',").append(id).append(")\">Rechazar</button>")
                            .append("<button class='delete' onclick=\"accion('/delete',").append(id).append(")\">Eliminar</button>")
                            .append("</div></div>");
                }

                else if (status.equalsIgnoreCase("APROBADO")) {
                    // Approved requests offer only deletion, with no way back to pending from this
                    // tab.
                    aprobadas.append(card)
                            .append("<button class='delete' onclick=\"accion('/delete',").append(id).append(")\">Eliminar</button>")
                            .append("</div></div>");
                }

                else {
                    // Every status other than the two above, including any unexpected value, is
                    // shown as rejected and can be approved again or deleted.
                    rechazadas.append(card)
                            .append("<button class='approve' onclick=\"accion('/approve',").append(id).append(")\">Aprobar</button>")
                            .append("<button class='delete' onclick=\"accion('/delete',").append(id).append(")\">Eliminar</button>")
                            .append("</div></div>");
                }
            }
            // Only the happy path reaches this close.
            ps.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Appended after the template's script, so the three target divs already exist when this
        // runs.
        html += "<script>";
        // Each list is placed inside a JavaScript backtick literal, which is why escape also
        // encodes backtick, dollar and backslash: a username like a`${x} becomes a&#96;&#36;{x},
        // so it can neither end the literal nor start an interpolation.
        html += "document.getElementById('pendientes').innerHTML=`" + pendientes + "`;";
        html += "document.getElementById('aprobadas').innerHTML=`" + aprobadas + "`;";
        html += "document.getElementById('rechazadas').innerHTML=`" + rechazadas + "`;";
        html += "</script>";

        // Closes the body and html elements that the template leaves open.
        html += "</body></html>";

        // The single-argument NanoHTTPD helper sends status 200 with a text/html MIME type.
        return NanoHTTPD.newFixedLengthResponse(html);
    }

    // Values end up in HTML inside a JS template literal, so HTML and template-literal characters are encoded
    private static String escape(String value) {
        // String.valueOf turns a null column into the text "null", so an empty field shows that
        // word instead of throwing.
        String text = String.valueOf(value);
        // Capacity is only a starting size; the buffer grows when characters expand into longer
        // entities.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each special character becomes a numeric or named HTML entity: for example, <b>
            // becomes &lt;b&gt;, and a backslash becomes &#92;. The browser decodes these only
            // when it parses the innerHTML, after the literal has already been evaluated.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '`': out.append("&#96;"); break;
                case '$': out.append("&#36;"); break;
                case '\\': out.append("&#92;"); break;
                // Every other character, including non-ASCII text, is copied unchanged.
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
