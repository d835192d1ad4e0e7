/*
 * Serves one Atom 0.3 inbox feed path on a loopback port picked at start, counting every request,
 * and answers 401 to requests whose Bearer token has no mailbox registered through addMailbox.
 * Mails are kept per token with the newest first.
 */
package com.ixrino.email.reader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Gmail's inbox feed, which can't be had here: an Atom 0.3 feed over HTTP on
 * 127.0.0.1 and a free port. It holds a mailbox per OAuth2 Bearer token, is given mails, answers
 * 401 without a known token, and renders the feed of that mailbox from the mails it holds.
 */
public class GmailFeedServer {

    private static final int SUMMARY_LENGTH = 100;

    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, List<String[]>> mailboxes = new HashMap<String, List<String[]>>();
    private final AtomicInteger requests = new AtomicInteger();
    private int nextId = 1;

    public GmailFeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mail/feed/atom", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                byte[] body;
                synchronized (GmailFeedServer.this) {
                    if (token == null || !accounts.containsKey(token)) {
                        exchange.sendResponseHeaders(401, -1);
                        exchange.close();
                        return;
                    }
                    body = renderFeed(token).getBytes("UTF-8");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String getFeedUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mail/feed/atom";
    }

    public synchronized void addMailbox(String token, String account) {
        accounts.put(token, account);
        mailboxes.put(token, new ArrayList<String[]>());
    }

    public synchronized void addMail(String token, String fromName, String fromAddress, String subject, String body, Date date) {
        mailboxes.get(token).add(0, new String[] { fromName, fromAddress, subject, body, iso(date), String.valueOf(nextId++) });
    }

    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private String renderFeed(String token) {
        String account = accounts.get(token);
        List<String[]> mails = mailboxes.get(token);
        // Every mail held is listed and counted in fullcount, and nothing ever marks one read,
        // whereas Gmail's feed lists and counts only unread inbox mail.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">\n")
            .append("<title>Gmail - Inbox for ").append(escape(account)).append("</title>\n")
            .append("<fullcount>").append(mails.size()).append("</fullcount>\n")
            .append("<link rel=\"alternate\" href=\"https://mail.google.com/mail\" type=\"text/html\" />\n")
            .append("<modified>").append(iso(new Date())).append("</modified>\n");
        for (String[] mail : mails) {
            String body = mail[3].length() > SUMMARY_LENGTH ? mail[3].substring(0, SUMMARY_LENGTH) : mail[3];
            sb.append("<entry>\n<title>").append(escape(mail[2])).append("</title>\n")
                .append("<summary>").append(escape(body)).append("</summary>\n")
                .append("<link rel=\"alternate\" href=\"").append(escape("https://mail.google.com/mail?account_id="
                        + account + "&message_id=" + mail[5] + "&view=conv&extsrc=atom")).append("\" type=\"text/html\" />\n")
                .append("<modified>").append(mail[4]).append("</modified>\n")
                .append("<issued>").append(mail[4]).append("</issued>\n")
                .append("<id>tag:gmail.google.com,2004:").append(mail[5]).append("</id>\n")
                .append("<author>\n<name>").append(escape(mail[0])).append("</name>\n<email>")
                .append(escape(mail[1])).append("</email>\n</author>\n</entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
