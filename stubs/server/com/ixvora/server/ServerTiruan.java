// Stand-in for the village water utility's server, which can't be had here (SERVER-API.md): a
// small HTTP server on 127.0.0.1 that answers every path the app calls from its own data. It
// checks passwords and issues one token per user, answers with the token's user's data only
// (members, subscriptions and transactions are kept per village), serves the master data of
// stubs/server/seed.json, stores every upload and lists it afterwards. Its users are not premium.
// Run by the README's start command and by the tests; ServerClass reaches it through the
// system property ixvora.server.
package com.ixvora.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServerTiruan {
    private final HttpServer http;
    private JSONObject data;

    public ServerTiruan(int port) throws Exception {
        muatUlang();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::layani);
        http.start();
    }

    /** Goes back to the seed data: uploads, tokens and changes are forgotten. */
    public void muatUlang() throws Exception {
        String seed = System.getProperty("ixvora.seed", "stubs/server/seed.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
    }

    public String alamat() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void berhenti() {
        http.stop(0);
    }

    /** The user with this username, or null: its fields can be read and changed. */
    public synchronized JSONObject pengguna(String username) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("username").equals(username)) return users.optJSONObject(i);
        }
        return null;
    }

    /** All its data, as seed.json names it: users, versi, tagihan, pengeluaran, ... */
    public JSONObject data() {
        return data;
    }

    private void layani(HttpExchange ex) throws IOException {
        int status = 200;
        Object jawab;
        try {
            Map<String, String> p = baca(ex);
            String path = ex.getRequestURI().getPath().substring(1);
            synchronized (this) {
                JSONObject user = pemilikToken(ex.getRequestHeaders().getFirst("Authorization"));
                if (path.equals("api-auth/")) {
                    JSONObject u = pengguna(p.get("username"));
                    if (u == null || !u.optString("password").equals(p.get("password"))) {
                        status = 400;
                        jawab = new JSONObject().put("non_field_errors", new JSONArray().put("Unable to log in with provided credentials."));
                    } else {
                        if (!u.has("token")) u.put("token", UUID.randomUUID().toString().replace("-", ""));
                        jawab = new JSONObject().put("token", u.getString("token")).put("user", profil(u)
                                .put("is_staff", u.getBoolean("is_staff")).put("desa", u.getInt("desa")));
                    }
                } else if (path.equals("api-versi/")) {
                    jawab = data.getJSONObject("versi");
                } else if (user == null) {
                    status = 401;
                    jawab = new JSONObject().put("detail", "Invalid token.");
                } else {
                    jawab = jawabPengguna(path, p, user);
                    if (jawab == null) {
                        status = 404;
                        jawab = new JSONObject().put("detail", "Not found.");
                    }
                }
            }
        } catch (Exception e) {
            status = 500;
            jawab = "{\"detail\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] isi = jawab.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, isi.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(isi);
        }
    }

    private Object jawabPengguna(String path, Map<String, String> p, JSONObject user) throws Exception {
        int desa = user.getInt("desa");
        switch (path) {
            case "api-user/": return profil(user);
            case "api-auth/change/": {
                JSONObject lain = pengguna(p.get("username"));
                if (lain != null && lain != user) return new JSONObject().put("error", "username sudah dipakai");
                user.put("username", p.get("username")).put("password", p.get("password"));
                return new JSONObject().put("success", "akun berhasil diubah");
            }
            case "api-pengaturan/nota/": return data.getJSONArray("nota");
            case "api-pajak/": return data.getJSONObject("pajak");
            case "api-iklan/": return data.getJSONArray("iklan");
            case "api-watermeter/": return data.getJSONArray("watermeter");
            case "api-harga/": return data.getJSONArray("harga");
            case "api-golongan/": return data.getJSONArray("golongan");
            case "api-servis/": return data.getJSONArray("servis");
            case "api-jenisbayar/": return data.getJSONArray("jenisbayar");
            case "api-jenispengeluaran/": return data.getJSONArray("jenispengeluaran");
            case "api-member/": return milikDesa("member", desa);
            case "api-langganan/": return milikDesa("langganan", desa);
            case "api-listtagihan/": return milikDesa("tagihan", desa);
            case "api-listpembayaran/": return milikDesa("pembayaran", desa);
            case "api-listpengeluaran/": return milikDesa("pengeluaran", desa);
            case "api-tagihan/": {
                JSONObject t = simpan("tagihan", "kode_tagihan", p.get("kode_tagihan"), desa);
                for (String k : new String[]{"qty", "created", "price", "pajak", "servis", "member", "photo", "admin",
                        "meteran_sebelumnya", "meteran_sekarang", "beban"}) t.put(k, p.get(k));
                t.put("paid", Boolean.parseBoolean(p.get("paid")));
                return new JSONObject().put("is_uploaded", true).put("kode_tagihan", p.get("kode_tagihan"));
            }
            case "api-pembayaran/": {
                JSONObject b = simpan("pembayaran", "tagihan_id", p.get("kode_tagihan"), desa);
                for (String k : new String[]{"created", "total_harga", "total_bayar", "jenis_bayar", "no_refrensi", "total_kembalian"}) b.put(k, p.get(k));
                JSONObject t = cari("tagihan", "kode_tagihan", p.get("kode_tagihan"), desa);
                if (t != null) t.put("paid", true);
                return new JSONObject().put("is_uploaded", true).put("kode_tagihan", p.get("kode_tagihan"));
            }
            case "api-pengeluaran/": {
                JSONObject k = simpan("pengeluaran", "kode_pengeluaran", p.get("kode_pengeluaran"), desa);
                k.put("created", p.get("created")).put("total", p.get("total")).put("catatan", p.get("catatan"))
                        .put("pengaturan_id", p.get("pengaturan")).put("petugas_id", p.get("petugas"));
                return new JSONObject().put("is_uploaded", true).put("kode_pengeluaran", p.get("kode_pengeluaran"));
            }
            case "api-member/create/": {
                JSONObject m = simpan("member", "nik", p.get("nik"), desa);
                m.put("name", p.get("name")).put("hp", p.get("hp")).put("alamat", p.get("alamat")).put("ektp", "");
                return new JSONObject().put("is_uploaded", true).put("id_mobile", p.get("id")).put("id", m.getInt("id"));
            }
            case "api-langganan/create/": {
                JSONObject pemilik = cari("member", "id", p.get("member_id"), desa);
                if (pemilik == null) return new JSONObject().put("is_uploaded", false).put("id_mobile", p.get("id"));
                JSONObject l = simpan("langganan", "nomor", p.get("nomor"), desa);
                l.put("member", pemilik.getInt("id")).put("tipe", p.get("tipe_id")).put("watermeter", p.get("watermeter_id"))
                        .put("stanawal", p.get("stanawal")).put("is_active", 1);
                return new JSONObject().put("is_uploaded", true).put("id_mobile", p.get("id")).put("id", l.getInt("id"));
            }
            default: return null;
        }
    }

    private JSONObject pemilikToken(String header) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u.has("token") && ("Token " + u.optString("token")).equals(header)) return u;
        }
        return null;
    }

    private static JSONObject profil(JSONObject u) throws Exception {
        JSONObject hasil = new JSONObject();
        for (String k : new String[]{"id", "username", "email", "first_name", "last_name", "is_active", "is_premium"}) hasil.put(k, u.get(k));
        return hasil;
    }

    /** The rows of one village; every stored row is listed as uploaded. */
    private JSONArray milikDesa(String tabel, int desa) throws Exception {
        JSONArray hasil = new JSONArray();
        JSONArray rows = data.getJSONArray(tabel);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("desa") == desa) hasil.put(new JSONObject(rows.getJSONObject(i).toString()).put("is_upload", true));
        }
        return hasil;
    }

    private JSONObject cari(String tabel, String kunci, String nilai, int desa) throws Exception {
        JSONArray rows = data.getJSONArray(tabel);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (r.optInt("desa") == desa && r.optString(kunci).equals(nilai)) return r;
        }
        return null;
    }

    /** The village's row whose key holds this value, else a new row with the next id. */
    private JSONObject simpan(String tabel, String kunci, String nilai, int desa) throws Exception {
        JSONObject r = cari(tabel, kunci, nilai, desa);
        if (r != null) return r;
        JSONArray rows = data.getJSONArray(tabel);
        int id = 1;
        for (int i = 0; i < rows.length(); i++) id = Math.max(id, rows.getJSONObject(i).optInt("id") + 1);
        r = new JSONObject().put("id", id).put(kunci, nilai).put("desa", desa);
        rows.put(r);
        return r;
    }

    /** Form fields of a url-encoded or multipart body; a file part gives its file name. */
    private static Map<String, String> baca(HttpExchange ex) throws IOException {
        Map<String, String> hasil = new HashMap<>();
        String jenis = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(semua(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        if (jenis.startsWith("multipart/form-data")) {
            String batas = "--" + jenis.substring(jenis.indexOf("boundary=") + 9);
            for (String bagian : body.split(java.util.regex.Pattern.quote(batas))) {
                int kepala = bagian.indexOf("\r\n\r\n");
                int nama = bagian.indexOf("name=\"");
                if (kepala < 0 || nama < 0) continue;
                String header = bagian.substring(0, kepala);
                String kunci = header.substring(nama + 6, header.indexOf('"', nama + 6));
                int file = header.indexOf("filename=\"");
                String nilai = file >= 0 ? header.substring(file + 10, header.indexOf('"', file + 10))
                        : bagian.substring(kepala + 4, bagian.length() - 2);
                hasil.put(kunci, new String(nilai.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            for (String pasangan : body.split("&")) {
                int sama = pasangan.indexOf('=');
                if (sama > 0) hasil.put(URLDecoder.decode(pasangan.substring(0, sama), "UTF-8"), URLDecoder.decode(pasangan.substring(sama + 1), "UTF-8"));
            }
        }
        return hasil;
    }

    private static byte[] semua(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
