#!/usr/bin/env python3
"""Local stand-ins for the outside HTTP servers that suite-store calls (Python 3 standard library only).

    python3 stubs/stubs.py graph    [port]   WhatsApp Cloud API (Meta Graph), default 8092
    python3 stubs/stubs.py suitepay [port]   SuitePay payment API (payment links, deposits, payouts), default 8091
    python3 stubs/stubs.py openai   [port]   OpenAI chat completions, default 8093

Each listens on 127.0.0.1 only, answers in the shapes the project's callers parse, keeps every request it
received in memory (GET /_records, ?path=TEXT filters) and appends it to stubs/data/<name>.jsonl.
Ids are generated; answers are built from the requests. SMTP is Debian's aiosmtpd (see start.sh).
"""
import base64, email.parser, hashlib, json, os, re, secrets, sys, threading, time, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LOCK = threading.Lock()


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Stub(BaseHTTPRequestHandler):
    """Shared plumbing: parses the request, records it, calls route(), writes the answer."""
    name = "stub"
    records = []
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("[%s] %s\n" % (self.name, fmt % args))

    def handle_any(self):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.raw = self.read_body()
        ctype = self.headers.get("Content-Type") or ""
        self.body = None
        if "json" in ctype and self.raw:
            try:
                self.body = json.loads(self.raw)
            except ValueError:
                return self.send(400, {"error": {"message": "Invalid JSON body", "code": 100}})
        if url.path == "/_records":
            f = self.query.get("path", "")
            return self.send(200, [r for r in self.records if f in r["path"]])
        shown = self.body if self.body is not None else (self.raw.decode("utf-8", "replace")[:2000] if self.raw and "multipart" not in ctype and "octet" not in ctype else ({"bytes": len(self.raw)} if self.raw else None))
        heads = {k: v for k, v in self.headers.items() if k.lower() in ("x-api-key", "application-id", "content-type", "file_offset")}
        if self.token():
            heads["token"] = self.token()[:6] + "…"  # secrets are not kept whole
        shown_q = {k: (v[:6] + "…" if k in ("access_token", "client_secret") else v) for k, v in self.query.items()}
        rec = {"at": now_iso(), "method": self.command, "path": url.path, "query": shown_q, "body": shown, "headers": heads}
        try:
            status, payload, *ct = self.route(self.command, url.path)
        except Exception as e:  # a stand-in bug shows as a 500 with its message
            status, payload, ct = 500, {"error": {"message": "stub error: %r" % e}}, []
        rec["status"] = status
        with LOCK:
            self.records.append(rec)
            os.makedirs(DATA, exist_ok=True)
            with open(os.path.join(DATA, self.name + ".jsonl"), "a", encoding="utf-8") as fh:
                fh.write(json.dumps(rec, ensure_ascii=False) + "\n")
        self.send(status, payload, ct[0] if ct else None)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                chunk = self.rfile.read(size + 2)[:size] if size else b""
                if not size:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += chunk
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def send(self, status, payload, ctype=None):
        if isinstance(payload, (bytes, str)):
            data = payload.encode() if isinstance(payload, str) else payload
            ctype = ctype or "text/plain; charset=utf-8"
        else:
            data = json.dumps(payload, ensure_ascii=False).encode()
            ctype = ctype or "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        auth = self.headers.get("Authorization") or ""
        m = re.match(r"(?i)(bearer|oauth)\s+(\S+)", auth)
        return m.group(2) if m else self.query.get("access_token", "")


# ───────────────────────────── WhatsApp Cloud API (Meta Graph) ─────────────────────────────
def graph_error(status, message, code=100, details=None, **extra):
    err = {"message": message, "type": "OAuthException", "code": code, "fbtrace_id": secrets.token_hex(8)}
    if details:
        err["error_data"] = {"messaging_product": "whatsapp", "details": details}
    err.update(extra)
    return status, {"error": err}


class Graph(Stub):
    name = "graph"
    records = []
    messages, media, templates, uploads, registrations, subscriptions, phones = [], {}, {}, {}, {}, {}, {}

    def route(self, method, path):
        path = re.sub(r"^/v\d+(\.\d+)?(?=/)", "", path)  # any Graph version prefix
        parts = [p for p in path.split("/") if p]
        q, body = self.query, self.body if isinstance(self.body, dict) else {}
        if parts[:1] == ["_media"] and len(parts) == 2 and parts[1] in self.media:
            m = self.media[parts[1]]
            return 200, m["bytes"], m["mime_type"]
        if parts[:1] == ["_test"] and len(parts) == 4 and parts[1] == "templates" and method == "POST":
            t = self.templates.get(parts[2])  # test-only: Meta's review verdict, e.g. {"status":"APPROVED"}
            if not t:
                return graph_error(404, "Unknown template id")
            t["status"] = (body.get("status") or "APPROVED").upper()
            return 200, t
        if parts[:1] == ["_test"] and len(parts) == 4 and parts[1] == "wabas" and parts[3] == "phone_numbers":
            phone = {"id": body.get("id") or str(secrets.randbelow(10**15)), "display_phone_number": body.get("display_phone_number")}
            self.phones.setdefault(parts[2], []).append(phone)  # test-only: number that an embedded signup attached
            return 200, phone
        if parts == ["oauth", "access_token"]:
            if not q.get("client_id") or not q.get("code"):
                return graph_error(400, "Missing client_id or code parameter.", 101)
            return 200, {"access_token": "EAA" + secrets.token_urlsafe(48), "token_type": "bearer"}
        if not self.token():
            return graph_error(401, "An active access token must be used to query information about the current user.", 2500)
        if len(parts) == 1 and parts[0].startswith("upload:") and method == "POST":
            s = self.uploads.get(parts[0])
            if not s:
                return graph_error(400, "Invalid upload session id.", 100)
            if int(self.headers.get("file_offset") or 0) != 0 or len(self.raw) != s["file_length"]:
                return graph_error(400, "file_length %s does not match %d bytes sent" % (s["file_length"], len(self.raw)), 100)
            s["h"] = "4::" + base64.b64encode(hashlib.sha256(self.raw).digest()).decode() + ":" + s["file_type"]
            return 200, {"h": s["h"]}
        if len(parts) == 1:
            node = parts[0]
            if method == "POST" and node in self.templates:
                t = self.templates[node]
                for k in ("components", "category", "parameter_format"):
                    if k in body:
                        t[k] = body[k]
                t["status"] = "PENDING"
                return 200, {"success": True}
            if method == "GET" and node in self.media:
                m = self.media[node]
                return 200, {"messaging_product": "whatsapp", "id": node, "url": "http://127.0.0.1:%d/_media/%s" % (self.server.server_port, node),
                             "mime_type": m["mime_type"], "sha256": m["sha256"], "file_size": len(m["bytes"])}
            if method == "GET":  # phone number node (verifySendable, display phone)
                out = {"id": node}
                for p in (p for lst in self.phones.values() for p in lst if p["id"] == node):
                    out.update({k: v for k, v in p.items() if v})
                return 200, out
        if len(parts) != 2:
            return graph_error(400, "Unsupported request - method type: %s" % method.lower(), 100)
        node, edge = parts
        if edge == "messages" and method == "POST":
            return self.send_message(node, body)
        if edge == "media" and method == "POST":
            return self.upload_media(node)
        if edge == "register" and method == "POST":
            pin = str(body.get("pin") or "")
            if body.get("messaging_product") != "whatsapp" or not re.fullmatch(r"\d{6}", pin):
                return graph_error(400, "(#100) Param pin must be a 6-digit number", 100)
            self.registrations[node] = {"pin": pin, "at": now_iso()}
            return 200, {"success": True}
        if edge == "subscribed_apps" and method == "POST":
            self.subscriptions[node] = {"callback": body.get("override_callback_uri"), "verify_token": body.get("verify_token"), "at": now_iso()}
            return 200, {"success": True}
        if edge == "phone_numbers" and method == "GET":
            return 200, {"data": self.phones.get(node, [])}
        if edge == "flows" and method == "GET":
            return 200, {"data": []}  # flows are made in Meta's own tools; none exist here
        if edge == "uploads" and method == "POST":
            sid = "upload:" + secrets.token_urlsafe(24)
            self.uploads[sid] = {"app": node, "file_name": q.get("file_name"), "file_type": q.get("file_type", ""), "file_length": int(q.get("file_length") or -1)}
            return 200, {"id": sid}
        if edge == "message_templates":
            return self.message_templates(method, node, body)
        if edge == "template_analytics" and method == "GET":
            return self.analytics(node)
        return graph_error(400, "Unknown path components: /%s" % edge, 2500)

    def send_message(self, phone_id, body):
        if body.get("status") == "read":
            if not body.get("message_id"):
                return graph_error(400, "(#100) The parameter message_id is required.")
            return 200, {"success": True}
        kind, to = body.get("type"), str(body.get("to") or "").strip()
        if body.get("messaging_product") != "whatsapp":
            return graph_error(400, "(#100) The parameter messaging_product is required.")
        if not to:
            return graph_error(400, "(#100) The parameter to is required.")
        content = body.get(kind)
        if not kind or not isinstance(content, (dict, list)) or not content:
            return graph_error(400, "(#100) Param %s is required for type %s" % (kind, kind))
        if kind == "text" and not str(content.get("body") or "").strip():
            return graph_error(400, "(#100) Param text['body'] must be a non-empty string", 100)
        if kind == "template" and not content.get("name"):
            return graph_error(400, "(#100) Param template['name'] is required", 100)
        wamid = "wamid." + base64.b64encode(("HBgL%s%s" % (re.sub(r"\D", "", to), secrets.token_hex(10).upper())).encode()).decode()
        self.messages.append({"id": wamid, "from": phone_id, "to": to, "type": kind, "content": content,
                              "context": body.get("context"), "at": time.time()})
        msg = {"id": wamid}
        if kind == "template":
            msg["message_status"] = "accepted"
        return 200, {"messaging_product": "whatsapp", "contacts": [{"input": to, "wa_id": re.sub(r"\D", "", to)}], "messages": [msg]}

    def upload_media(self, phone_id):
        ctype = self.headers.get("Content-Type") or ""
        msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + self.raw)
        fields, part_file = {}, None
        for part in msg.get_payload() if msg.is_multipart() else []:
            name = part.get_param("name", header="content-disposition")
            if part.get_filename():
                part_file = part
            elif name:
                fields[name] = part.get_payload(decode=True).decode()
        if fields.get("messaging_product") != "whatsapp" or part_file is None:
            return graph_error(400, "(#100) The parameter messaging_product and file are required.")
        data = part_file.get_payload(decode=True) or b""
        mid = str(10**15 + secrets.randbelow(9 * 10**15))
        self.media[mid] = {"bytes": data, "mime_type": fields.get("type") or part_file.get_content_type(),
                           "filename": part_file.get_filename(), "sha256": hashlib.sha256(data).hexdigest(), "phone": phone_id}
        return 200, {"id": mid}

    def message_templates(self, method, waba, body):
        own = [t for t in self.templates.values() if t["waba"] == waba]
        if method == "POST":
            name, lang = str(body.get("name") or "").strip(), body.get("language")
            if not re.fullmatch(r"[a-z0-9_]{1,512}", name) or not lang:
                return graph_error(400, "Invalid parameter", 100, error_user_msg="Le nom du modèle (minuscules, chiffres, _) et la langue sont requis.")
            if any(t["name"] == name and t["language"] == lang for t in own):
                return graph_error(400, "Invalid parameter", 100, error_subcode=2388024,
                                   error_user_msg="Content in this language already exists for template %s." % name)
            tid = str(10**15 + secrets.randbelow(9 * 10**15))
            t = {k: v for k, v in body.items()}
            t.update(id=tid, waba=waba, name=name, language=lang, status="PENDING", category=str(body.get("category") or "UTILITY").upper())
            self.templates[tid] = t
            return 200, {"id": tid, "status": t["status"], "category": t["category"]}
        if method == "DELETE":
            gone = [t["id"] for t in own if t["name"] == self.query.get("name")]
            if not gone:
                return graph_error(400, "Invalid parameter", 100, error_user_msg="Message template %s does not exist." % self.query.get("name"))
            for tid in gone:
                del self.templates[tid]
            return 200, {"success": True}
        fields = [f for f in self.query.get("fields", "").split(",") if f] or ["id", "name", "status", "category", "language"]
        start, limit = int(self.query.get("after") or 0), int(self.query.get("limit") or 25)
        page = [{f: t[f] for f in fields if f in t} for t in own[start:start + limit]]
        out = {"data": page, "paging": {"cursors": {"before": str(start), "after": str(start + len(page))}}}
        if start + limit < len(own):
            out["paging"]["next"] = "http://127.0.0.1:%d%s?fields=%s&limit=%d&after=%d" % (
                self.server.server_port, urlsplit(self.path).path, ",".join(fields), limit, start + limit)
        return 200, out

    def analytics(self, waba):
        ids = re.findall(r"\d+", self.query.get("template_ids", ""))
        start, end = int(self.query.get("start") or 0), int(self.query.get("end") or 0)
        if not ids or end <= start:
            return graph_error(400, "(#100) template_ids, start and end are required")
        start = max(start, end - 400 * 86400)
        points = []
        for tid in ids:
            t = self.templates.get(tid)
            if not t or t["waba"] != waba:
                return graph_error(400, "(#100) Invalid template id %s" % tid)
            day = start - start % 86400
            while day < end:
                sent = sum(1 for m in self.messages if m["type"] == "template" and m["content"].get("name") == t["name"] and day <= m["at"] < day + 86400)
                points.append({"template_id": tid, "start": day, "end": day + 86400, "sent": sent, "delivered": 0, "read": 0, "clicked": []})
                day += 86400
        return 200, {"data": [{"granularity": "DAILY", "product_type": "cloud_api", "data_points": points}]}


def public(item):
    return {k: v for k, v in item.items() if not k.startswith("_")}


# ───────────────────────────── SuitePay (PawaPay deposits / payouts transport) ─────────────────────────────
class SuitePay(Stub):
    """Payment links create deposits that stay unpaid (ACCEPTED): only POST /_test/deposits/{id}/complete
    (or /fail) changes them, the way a payer would on the real payment page."""
    name = "suitepay"
    records = []
    deposits, payouts, fee, merchants = {}, {}, {}, {}

    def route(self, method, path):
        parts = [p for p in path.split("/") if p]
        body, q = self.body if isinstance(self.body, dict) else {}, self.query
        key = self.headers.get("X-API-Key") or ""
        m = self.merchants.get(key)
        if m and (self.headers.get("X-Secret-Key") or self.headers.get("Secret-Key")) != m["secretKey"]:
            return 401, {"status": "REJECTED", "message": "Invalid API credentials"}
        if parts[:1] == ["_test"] and len(parts) == 4 and method == "POST":
            store = {"deposits": self.deposits, "payouts": self.payouts}.get(parts[1], {})
            item = store.get(parts[2])
            if not item or parts[3] not in ("complete", "fail"):
                return 404, {"status": "NOT_FOUND"}
            item["status"] = "COMPLETED" if parts[3] == "complete" else "FAILED"
            if parts[1] == "deposits" and parts[3] == "complete":
                item["providerTransactionId"] = uuid.uuid4().hex[:12].upper()
                phone = body.get("phoneNumber")
                if phone:
                    item["payer"] = {"type": "MMO", "accountDetails": {"phoneNumber": phone, "provider": body.get("provider")}}
            if parts[3] == "fail":
                item["failureReason"] = {"failureCode": body.get("failureCode") or "PAYER_NOT_FOUND", "failureMessage": body.get("failureMessage")}
            return 200, public(item)
        if parts[:1] == ["pay"] and len(parts) == 2 and parts[1] in self.deposits:
            d = self.deposits[parts[1]]
            return 200, "<html><body><h1>%s</h1><p>%s %s</p><p>%s</p></body></html>" % (
                d["_link"].get("title") or "SuitePay", d["amount"], d["currency"] or "", d["status"]), "text/html; charset=utf-8"
        if parts == ["api", "platform", "merchants"] and method == "POST":
            if not body.get("structureId") or not body.get("name"):
                return 400, {"status": "REJECTED", "message": "structureId and name are required"}
            known = next((x for x in self.merchants.values() if x["structureId"] == body["structureId"]), None)
            if known:  # one merchant account per structure: asking again gives the same account
                return 200, known
            acc = dict(body, applicationId=str(uuid.uuid4()), apiKey="pk_" + secrets.token_hex(16), secretKey="sk_" + secrets.token_hex(24), created=now_iso())
            self.merchants[acc["apiKey"]] = acc
            return 201, acc
        if parts[:3] == ["api", "platform", "merchants"] and len(parts) == 5 and parts[4] == "rotate-secret" and method == "POST":
            acc = next((x for x in self.merchants.values() if x["applicationId"] == parts[3]), None)
            if not acc:
                return 404, {"status": "NOT_FOUND", "message": "Unknown applicationId"}
            acc["secretKey"] = "sk_" + secrets.token_hex(24)
            return 200, {"applicationId": acc["applicationId"], "secretKey": acc["secretKey"]}
        if parts == ["api", "transactions", "payment-link"] and method == "POST":
            amount = body.get("amount")
            try:
                ok = float(amount) > 0
            except (TypeError, ValueError):
                ok = False
            if not ok or not body.get("currency"):
                return 400, {"message": "amount (> 0) and currency are required", "status": "REJECTED"}
            dep_id = str(uuid.uuid4())
            self.deposits[dep_id] = {"depositId": dep_id, "status": "ACCEPTED", "amount": str(amount), "currency": body.get("currency"),
                                     "country": body.get("countryCode"), "clientReferenceId": body.get("orderId"),
                                     "customerMessage": (body.get("title") or "")[:22] or None, "created": now_iso(),
                                     "metadata": {k: "" if v is None else str(v) for k, v in (body.get("metadata") or {}).items()}, "_key": key, "_link": body}
            return 200, {"transactionId": dep_id, "url": "http://127.0.0.1:%d/pay/%s" % (self.server.server_port, dep_id)}
        if parts == ["api", "deposits"] and method == "GET":
            d = self.deposits.get(q.get("depositId", ""))
            if not d:
                return 200, {"status": "NOT_FOUND"}
            return 200, {"status": "FOUND", "data": public(d)}
        if parts == ["api", "payouts"] and method == "POST":
            pid = str(body.get("payoutId") or "")
            phone = ((body.get("recipient") or {}).get("accountDetails") or {}).get("phoneNumber")
            if not pid or not body.get("amount") or not phone:
                return 400, {"status": "REJECTED", "failureReason": {"failureCode": "INVALID_INPUT", "failureMessage": "payoutId, amount and recipient phoneNumber are required"}}
            if pid in self.payouts:
                return 200, {"payoutId": pid, "status": "DUPLICATE", "created": self.payouts[pid]["created"]}
            self.payouts[pid] = dict(body, status="ACCEPTED", created=now_iso(), _key=key)
            return 200, {"payoutId": pid, "status": "ACCEPTED", "created": self.payouts[pid]["created"]}
        if parts[:2] == ["api", "payouts"] and len(parts) == 4 and parts[3] == "status":
            p = self.payouts.get(parts[2])
            if not p:
                return 404, {"status": "NOT_FOUND"}
            return 200, {"status": "FOUND", "data": public(p)}
        if parts == ["api", "platform", "fee-config"]:
            if method == "PUT":
                self.fee["withdrawalFeeRate"] = body.get("withdrawalFeeRate")
            return 200, dict(self.fee)
        if parts == ["api", "platform", "stats"] and method == "GET":
            return 200, self.stats(self.between(q.get("from"), q.get("to")))
        if parts == ["api", "transactions", "merchant", "summary"] and method == "GET":
            s = self.stats([t for t in self.between(q.get("dateDebut"), q.get("dateFin")) if t["_key"] == key])
            return 200, {k: s[k] for k in ("volume", "fees", "net")} | {"count": s["depositCount"] + s["payoutCount"]}
        if parts == ["api", "transactions", "merchant"] and method == "GET":
            rows = [self.row(t) for t in self.between(q.get("dateDebut"), q.get("dateFin")) if t["_key"] == key]
            rows = [r for r in rows if q.get("status", r["status"]) == r["status"] and q.get("type", r["type"]) == r["type"]
                    and q.get("filter", "").lower() in json.dumps(r, ensure_ascii=False).lower()]
            order = q.get("sortBy") if q.get("sortBy") in ("amount", "status", "type") else "createdAt"
            rows.sort(key=lambda r: (r[order] is None, r[order]), reverse=q.get("isAscending") != "true")
            page, size = int(q.get("page") or 0), max(1, int(q.get("size") or 20))
            return 200, {"content": rows[page * size:(page + 1) * size], "totalElements": len(rows), "page": page, "size": size}
        return 404, {"status": "NOT_FOUND", "message": "No SuitePay endpoint %s %s" % (method, path)}

    def between(self, lo, hi):
        lo, hi = (lo or "")[:19], (hi or "")[:19]  # ISO strings compare in time order
        items = list(self.deposits.values()) + list(self.payouts.values())
        return [t for t in items if (not lo or t["created"][:19] >= lo) and (not hi or t["created"][:19] <= hi)]

    @staticmethod
    def row(t):
        dep = "depositId" in t
        status = {"COMPLETED": "SUCCESS", "FAILED": "FAILED"}.get(t["status"], "PENDING")
        return {"id": t.get("depositId") or t.get("payoutId"), "transactionId": t.get("depositId") or t.get("payoutId"), "type": "CASH_IN" if dep else "CASH_OUT", "status": status,
                "amount": float(t["amount"]), "currency": t.get("currency"), "orderId": t.get("clientReferenceId"),
                "title": (t.get("_link") or {}).get("title") or t.get("customerMessage"), "method": "MOBILE_MONEY", "createdAt": t["created"]}

    def stats(self, items):
        rows = [self.row(t) for t in items]
        rate = float(self.fee.get("withdrawalFeeRate") or 0)
        ok_in = [r for r in rows if r["type"] == "CASH_IN" and r["status"] == "SUCCESS"]
        ok_out = [r for r in rows if r["type"] == "CASH_OUT" and r["status"] == "SUCCESS"]
        volume, payout = sum(r["amount"] for r in ok_in), sum(r["amount"] for r in ok_out)
        fees = round(payout * rate / 100, 2)
        days = sorted({r["createdAt"][:10] for r in ok_in})
        count = lambda st: sum(1 for r in rows if r["status"] == st)
        merchants = {}
        for t, r in zip(items, rows):
            if r["type"] == "CASH_IN" and r["status"] == "SUCCESS":
                sid = (SuitePay.merchants.get(t["_key"]) or {}).get("structureId") or (t.get("metadata") or {}).get("structureId")
                m = merchants.setdefault(sid or t["_key"], {"structureId": sid, "volume": 0, "count": 0, "fees": 0, "net": 0})
                m["volume"] += r["amount"]; m["count"] += 1; m["net"] += r["amount"]
        return {"volume": volume, "fees": fees, "net": volume - fees, "payoutVolume": payout,
                "depositCount": sum(1 for r in rows if r["type"] == "CASH_IN"), "payoutCount": sum(1 for r in rows if r["type"] == "CASH_OUT"),
                "successCount": count("SUCCESS"), "pendingCount": count("PENDING"), "failedCount": count("FAILED"), "otherCount": 0,
                "successRate": round(100 * count("SUCCESS") / len(rows), 2) if rows else 0,
                "labels": days, "volumeSeries": [sum(r["amount"] for r in ok_in if r["createdAt"][:10] == d) for d in days],
                "countSeries": [sum(1 for r in ok_in if r["createdAt"][:10] == d) for d in days], "merchants": list(merchants.values())}


# ───────────────────────────── OpenAI chat completions ─────────────────────────────
POSITIVE = ("merci", "parfait", "super", "content", "satisfait", "génial", "top", "excellent", "ok", "d'accord")
NEGATIVE = ("problème", "panne", "déçu", "mécontent", "retard", "cher", "nul", "arnaque", "pas content", "plainte", "cassé")


def analysis(system, user):
    """The JSON that ClientAiAnalysisService asks for, read out of the conversation it sent."""
    quals = re.findall(r'- id: "([^"]*)", titre: "([^"]*)"', system)
    lines = [l.split(": ", 1) for l in user.splitlines() if ": " in l]
    contact = [b.strip() for s, b in lines if s.strip() != "Structure"]
    text = user.lower()
    qual = next((qid for qid, title in quals if any(w in text for w in re.findall(r"\w{4,}", title.lower()))), None)
    mood = sum(text.count(w) for w in POSITIVE) - sum(text.count(w) for w in NEGATIVE)
    needs = [b for b in contact if "?" in b or any(w in b.lower() for w in NEGATIVE)]
    pain = (needs or contact or [None])[0]
    waiting = bool(lines) and lines[-1][0].strip() != "Structure"
    summary = "%d message(s) : %d du contact, %d de la structure." % (len(lines), len(contact), len(lines) - len(contact))
    if lines:
        summary += " Premier message : « %s ». Dernier message : « %s »." % (lines[0][1].strip()[:160], lines[-1][1].strip()[:160])
    return {"qualificationId": qual, "satisfactionLevel": max(1, min(5, 3 + mood)), "painPoint": pain, "summary": summary,
            "shouldFollowUp": waiting, "priority": ("HIGH" if "?" in (contact[-1] if contact else "") else "MEDIUM") if waiting else "LOW",
            "reason": ("Le contact attend une réponse à : « %s »" % contact[-1][:200]) if waiting else None}


def draft(user):
    """The {"suggestedMessage"} draft, made from the first name, need, last contact message and catalogue sent."""
    field = lambda label: next((l.split(" : ", 1)[1].strip() for l in user.splitlines() if l.startswith(label + " : ")), "")
    last = [m.group(2) for m in re.finditer(r"^\[[^\]]*\] (.+?) : (.*)$", user, re.M) if m.group(1) != "Boutique"]
    items = re.findall(r"^- \[[A-Z_]+\] (.+?) — ", user, re.M)
    out = (field("Prénom") + ", " if field("Prénom") not in ("", "—") else "")
    if field("Besoin (painPoint)") not in ("", "—"):
        need = field("Besoin (painPoint)").rstrip(".")
        out += "au sujet de %s" % (need[:1].lower() + need[1:])
    if last:
        out += (", " if out else "") + "suite à votre message « %s »" % last[-1][:160]
    if items:
        out += " : nous avons %s" % ", ".join(items[:2])
    return {"suggestedMessage": (out or field("Raison de relance") or "Nous revenons vers vous").strip(" ,") + "."}


class OpenAI(Stub):
    name = "openai"
    records = []

    def route(self, method, path):
        if path.rstrip("/") != "/v1/chat/completions" or method != "POST":
            return 404, {"error": {"message": "Unknown request URL: %s %s" % (method, path), "type": "invalid_request_error"}}
        if not self.token():
            return 401, {"error": {"message": "You didn't provide an API key.", "type": "invalid_request_error", "code": None}}
        body = self.body if isinstance(self.body, dict) else {}
        msgs = body.get("messages") or []
        if not body.get("model") or not msgs:
            return 400, {"error": {"message": "'model' and 'messages' are required", "type": "invalid_request_error"}}
        system = "\n".join(str(m.get("content", "")) for m in msgs if m.get("role") == "system")
        user = str(next((m.get("content") for m in reversed(msgs) if m.get("role") == "user"), ""))
        if '"suggestedMessage"' in system:
            content = json.dumps(draft(user), ensure_ascii=False)
        elif '"qualificationId"' in system:
            content = json.dumps(analysis(system, user), ensure_ascii=False)
        else:
            content = "Réponse à : " + user[:500]
        p, c = sum(len(str(m.get("content", "")).split()) for m in msgs), len(content.split())
        return 200, {"id": "chatcmpl-" + secrets.token_urlsafe(18), "object": "chat.completion", "created": int(time.time()),
                     "model": body["model"], "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}],
                     "usage": {"prompt_tokens": p, "completion_tokens": c, "total_tokens": p + c}}


SERVERS = {"graph": (Graph, 8092), "suitepay": (SuitePay, 8091), "openai": (OpenAI, 8093)}

if __name__ == "__main__":
    if len(sys.argv) < 2 or sys.argv[1] not in SERVERS:
        sys.exit("usage: stubs.py graph|suitepay|openai [port]")
    cls, port = SERVERS[sys.argv[1]]
    port = int(sys.argv[2]) if len(sys.argv) > 2 else port
    print("%s stand-in on http://127.0.0.1:%d" % (cls.name, port), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), cls).serve_forever()
