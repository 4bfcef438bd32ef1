#!/usr/bin/env python3
"""Stand-in for the phone-system ("PW") server that the app talks to; only for running the app here.

It serves, on 127.0.0.1 only:
  - TLS port 10009: one JSON object per line, requests {"action", "actionid"?, ...} from the app,
    responses {"type": "response", "action", "actionid", "success", ...} and events
    {"type": "event", "event", ...}, as pw/PwConnection, PwCommand and PwInitPipe read them;
  - HTTPS (default port 443): /fss/file upload and download, /password-recovery/, /avatars/<file>, and
    for the outside hosts that the app names (feedback.example, branding.example, reports.vendor.example,
    mapped to this machine by the hosts file beside this file): /feedback (stored), /branding/<license>
    (from the data file) and /counter/v2/usage.json (counted);
  - DNS (UDP, default port 53): the SRV record _pwproxy._tcp.<domain> of each account's e-mail domain,
    pointing at the domain itself on the socket port;
  - TCP port 5060: the phones' SIP signalling, in the SIP stack stand-in's line protocol (see Line):
    registration, calls between extensions and with the outside world, which the server plays.
Accounts, extensions, voicemail, call history and SMS numbers come from accounts.json beside this
file; everything that clients do (chat, presence, SMS, settings, calls) is kept in memory.
Start: python3 stubs/pwserver/pwserver.py [--https-port N] [--dns-port N] [--sip-port N] [--data FILE]
Ring an extension from an outside number: python3 stubs/pwserver/pwserver.py --ring 100 [--from NUMBER]
"""
import argparse, base64, email.parser, email.policy, hashlib, io, itertools, json, mimetypes, os, socket, socketserver, ssl, struct, threading, time, uuid, wave, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
CONNS = []          # every open socket connection
FILES = {}          # file id -> {"name", "type", "data"}
SESSIONS = {}       # chat session id -> session dict
CALLS = {}          # call / conference uid -> dict
FAILED = {}         # email -> [failed attempts, time of last]
COUNTER = itertools.count(1)  # SMS ids and SMS event ids
OUTBOX = []         # events waiting for the current response to be written
FEEDBACK = []       # feedback posts: {"from", "data", "files"}
REPORTS = []        # usage reports received
ARGS = None
DATA = None
ACCOUNTS = []

class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message

def now_ms():
    return int(time.time() * 1000)

def now_ns():
    """Chat times: the app reads them in nanoseconds."""
    return time.time_ns()

def new_id(prefix=""):
    return prefix + uuid.uuid4().hex[:16]

def digits(number):
    return "".join(ch for ch in str(number) if ch.isdigit())

def silent_wav(seconds):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(8000)
        w.writeframes(b"\0\0" * 8000 * max(1, int(seconds)))
    return out.getvalue()

def load_data(path):
    global DATA, ACCOUNTS
    with open(path) as f:
        DATA = json.load(f)
    ACCOUNTS = DATA["accounts"]
    for acc in ACCOUNTS:
        acc.setdefault("departments", []), acc.setdefault("sms_numbers", []), acc.setdefault("mobile_phones", [])
        acc.setdefault("call_history", []), acc.setdefault("voicemail", {})
        for folder in ("new", "old"):
            for vm in acc["voicemail"].setdefault(folder, []):
                vm["audio"] = silent_wav(vm.get("duration", 1))
        acc.update(dnd=0, cf_on=0, cf_number="", cid_block=0, avatar="", presence=[0, "", 0], statuses=[],
                   last_seen=0, sms_events=[], sms_sent={}, push_token=None, missed=0, last_deleted=0)

def account(key, value):
    return next((a for a in ACCOUNTS if str(a.get(key, "")).lower() == str(value).lower()), None)

def account_for_number(number):
    return next((a for a in ACCOUNTS if digits(number) in [digits(n) for n in a["sms_numbers"]]), None)

# ---------------------------------------------------------------- connections and events

class Conn:
    def __init__(self, sock):
        self.sock, self.acc, self.ready, self.events_on = sock, None, False, True
        self.wlock = threading.Lock()

    def send(self, obj):
        try:
            with self.wlock:
                self.sock.sendall((json.dumps(obj) + "\n").encode())
        except OSError:
            pass

def conns_of(acc):
    return [c for c in CONNS if c.acc is acc and c.ready and c.events_on]

def emit(accs, event, /, exclude=None, **fields):
    """Queues one event for every connection of the given accounts that has finished init; the
    queue is sent after the response to the request being handled."""
    for acc in accs if isinstance(accs, list) else [accs]:
        for c in conns_of(acc):
            if c is not exclude:
                OUTBOX.append((c, dict(fields, type="event", event=event)))

def flush():
    while OUTBOX:
        c, event = OUTBOX.pop(0)
        c.send(event)

def by_uid(uid):
    return account("user_id", uid)

# ---------------------------------------------------------------- directory, presence, settings

def extension_json(acc):
    return {"user_id": acc["user_id"], "extension": acc["extension"], "name": acc["name"], "email": acc["email"],
            "protocol": "sip", "description": acc.get("description", ""), "voicemail": acc["extension"],
            "avatar": acc["avatar"], "dnd": acc["dnd"], "departments": acc["departments"],
            "mobile_phones": acc["mobile_phones"], "show_in_app": 1,
            "sms_did": acc["sms_numbers"][0] if acc["sms_numbers"] else ""}

def act_extensions(c, r):
    active = [extension_json(a) for a in ACCOUNTS if not a.get("archived")]
    archived = [extension_json(a) for a in ACCOUNTS if a.get("archived")]
    checksum = hashlib.sha1(json.dumps([active, archived], sort_keys=True).encode()).hexdigest()
    if r.get("checksum") == checksum:
        return {"checksum": checksum, "checksum_result": 1}
    return {"checksum": checksum, "checksum_result": 0, "extensions": active, "archived": archived}

def presence_json(acc):
    online = any(x.acc is acc and x.ready for x in CONNS)
    code, message, _ = acc["presence"]
    return {"ex": acc["extension"], "sc": code, "sm": message, "os": 1 if online else acc["last_seen"],
            "ds": 0, "ms": 1 if online else 0, "ws": 0, "si": code if online else 4}

def presence_changed(acc):
    emit(ACCOUNTS, "event_presence_changed", info=presence_json(acc))

def act_get_presence(c, r):
    return {"extensions": [presence_json(a) for a in ACCOUNTS], "statuses": c.acc["statuses"],
            "my_expiry": c.acc["presence"][2]}

def act_change_status(c, r):
    acc, code, message = c.acc, int(r.get("status_code", 0)), r.get("status_message", "")
    acc["presence"] = [code, message, int(r.get("expiration", 0))]
    if message and {"sc": code, "sm": message} not in acc["statuses"]:
        acc["statuses"].append({"sc": code, "sm": message})
    presence_changed(acc)
    return {}

def on_off(value):
    return "on" if int(value) else "off"

def act_dnd(c, r):
    c.acc["dnd"] = int(r.get("dnd", "0"))
    emit(ACCOUNTS, "event_dnd", extension=c.acc["extension"], dnd=on_off(c.acc["dnd"]))
    return {}

def act_block_callerid(c, r):
    c.acc["cid_block"] = int(r.get("block", 0))
    emit(c.acc, "event_block_callerid", extension=c.acc["extension"], status=on_off(c.acc["cid_block"]))
    return {"block": c.acc["cid_block"], "next": 1 if c.acc["cid_block"] == 1 else 0}

def act_call_forwarding(c, r):
    c.acc["cf_on"] = int(r.get("on", 0))
    c.acc["cf_number"] = r.get("cf_number", c.acc["cf_number"])
    if c.acc["cf_on"] and not c.acc["cf_number"]:
        raise Fail(1, "No forwarding number")
    emit(c.acc, "event_call_forwarding", extension=c.acc["extension"], status=on_off(c.acc["cf_on"]))
    return {"enabled": c.acc["cf_on"], "numbers": [c.acc["cf_number"]] if c.acc["cf_number"] else []}

def act_callerid_numbers(c, r):
    return {"numbers": [{n: c.acc["name"]} for n in c.acc["sms_numbers"]]}

def act_get_mobile_phones(c, r):
    return {"phones": c.acc["mobile_phones"]}

def act_set_mobile_phones(c, r):
    c.acc["mobile_phones"] = r.get("phones", [])
    emit(c.acc, "event_mobile_phones_changed", **{"from": c.acc["extension"], "phones": c.acc["mobile_phones"]})
    return {"phones": c.acc["mobile_phones"]}

def act_set_avatar(c, r):
    name = "%s_%d.%s" % (c.acc["extension"], now_ms(), r.get("format", "jpg"))
    FILES["avatar:" + name] = {"name": name, "type": "image/jpeg", "data": base64.b64decode(r.get("data", ""))}
    c.acc["avatar"] = name
    emit(ACCOUNTS, "event_avatar_changed", **{"from": c.acc["extension"], "file_name": name})
    return {"file_name": name}

def act_start_stop_events(c, r):
    c.events_on = bool(int(r.get("start", 1)))
    return {}

def act_pns_token(c, r):
    c.acc["push_token"] = None if r["action"] == "cmd_pns_delete_token" else r.get("token", c.acc["push_token"])
    return {}

def act_sys_info(c, r):
    s = DATA["server"]
    return {"api_version": s["api_version"], "license": s["license"], "pbxware_version": s["pbxware_version"]}

def act_sys_features(c, r):
    return {"features": DATA["server"]["features"]}

def act_pbxware_config(c, r):
    config = dict(DATA["server"]["pbx_config"], sip_port=str(ARGS.sip_port))
    return {"fields": [{"name": k, "value": v} for k, v in config.items()]}

def act_enhanced_services(c, r):
    return {"enabled": DATA["server"]["enhanced_services"]}

def act_sms_permissions(c, r):
    numbers = c.acc["sms_numbers"]
    return {"permissions": 2 if numbers else 0, "sms_number": numbers[0] if numbers else ""}

def act_dashboard(c, r):
    acc, history = c.acc, c.acc["call_history"]
    return {"answered_calls": str(sum(1 for h in history if h["direction"] != 1)), "billing": "0",
            "call_forwarding": str(acc["cf_on"]), "call_forwarding_number": acc["cf_number"],
            "caller_id_blocked": "1" if acc["cid_block"] else "0", "dnd": str(acc["dnd"]),
            "time_on_call": str(sum(h["duration"] for h in history)), "total_bill": "0",
            "total_calls": str(len(history)), "voicemail": str(len(acc["voicemail"]["new"])),
            "ext_info": {"online": True, "protocol": "sip", "contacts": [
                {"contact": acc["extension"], "ip": x.sock.getpeername()[0], "iso_code": "", "online": True,
                 "port": str(x.sock.getpeername()[1]), "ua": x.ua} for x in LINES if x.acc is acc]}}

# ---------------------------------------------------------------- call history and voicemail

def act_call_history(c, r):
    since = int(r.get("last_fetch", 0) or 0)
    calls = sorted((h for h in c.acc["call_history"] if h["timestamp"] > since), key=lambda h: -h["timestamp"])
    return {"calls": calls[:int(r.get("limit", 200))], "last_deleted": c.acc["last_deleted"],
            "missed_calls_count": c.acc["missed"], "sync_timestamp": int(time.time())}

def add_history(acc, number, name, duration, direction):
    ext = account("extension", number)
    # an outside caller has a number and no name (a name that is only the number is none)
    item = {"id": new_id("c"), "remoteNumber": number, "remoteName": ext["name"] if ext else name if name != number else "",
            "duration": duration, "timestamp": int(time.time()), "direction": direction, "type": 0}
    acc["call_history"].append(item)
    emit(acc, "event_new_call_history_item", call=item)
    if direction == 1:
        acc["missed"] += 1
        emit(acc, "event_missed_calls_count", count=acc["missed"])

def act_clear_history(c, r):
    c.acc["call_history"], c.acc["missed"], c.acc["last_deleted"] = [], 0, int(time.time())
    emit(c.acc, "event_call_history_cleared", timestamp=c.acc["last_deleted"])
    emit(c.acc, "event_missed_calls_count", count=0)
    return {}

def act_history_seen(c, r):
    c.acc["missed"] = 0
    emit(c.acc, "event_missed_calls_count", count=0)
    return {}

def vm_public(vm):
    return {k: vm[k] for k in ("file_name", "callerid", "duration", "timestamp")}

def act_vm_list(c, r):
    box = c.acc["voicemail"]
    return {"new": [vm_public(v) for v in box["new"]], "old": [vm_public(v) for v in box["old"]]}

def find_vm(acc, folder, name):
    for vm in acc["voicemail"].get(folder, []):
        if vm["file_name"] == name:
            return vm
    raise Fail(2, "No voicemail %s in %s" % (name, folder))

def act_vm_get_file(c, r):
    vm = find_vm(c.acc, r.get("folder"), r.get("file"))
    return {"data": base64.b64encode(vm["audio"]).decode(), "file": vm["file_name"], "folder": r.get("folder")}

def vm_waiting(acc):
    box = acc["voicemail"]
    emit(acc, "event_voicemail_message_waiting", ext=acc["extension"], new=len(box["new"]), old=len(box["old"]))

def act_vm_delete_or_move(c, r):
    box, source = c.acc["voicemail"], r.get("from_folder")
    moved = [find_vm(c.acc, source, name) for name in r.get("files", [])]
    for vm in moved:
        box[source].remove(vm)
        if r["action"] == "cmd_vm_move_to_folder":
            box.setdefault(r.get("to_folder"), []).append(vm)
    vm_waiting(c.acc)
    return {"files": [vm["file_name"] for vm in moved]}

# ---------------------------------------------------------------- SMS

def sms_event(acc, event, **fields):
    """Queues an SMS event for the account until it is acknowledged, and sends it live."""
    body = dict(event=event, event_id=next(COUNTER), **fields)
    acc["sms_events"].append(body)
    emit(acc, event, **body)

def act_send_sms(c, r):
    if not c.acc["sms_numbers"]:
        raise Fail(3, "SMS is not enabled for this extension")
    server_id = next(COUNTER)
    glocom_id, to = r.get("glocom_id"), r.get("to", "")
    sms_event(c.acc, "event_sms_sent", glocom_id=glocom_id, id=server_id)
    target = account_for_number(to)
    if target is None:
        sms_event(c.acc, "event_sms_failed", glocom_id=glocom_id, id=server_id)
    else:
        target["sms_sent"][server_id] = c.acc
        sms_event(target, "event_sms_received", id=server_id, timestamp=int(time.time()),
                  message=r.get("message", ""), message_type=r.get("type", "SMS"), files=r.get("files", []),
                  **{"from": c.acc["sms_numbers"][0]})
    return {"id": server_id}

def act_get_sms(c, r):
    return {"events": [{"id": e["event_id"], "data": json.dumps(e)} for e in c.acc["sms_events"]]}

def act_sms_ack(c, r):
    acked = set(r.get("event_ids", []))
    c.acc["sms_events"] = [e for e in c.acc["sms_events"] if e["event_id"] not in acked]
    for server_id in r.get("message_ids", []):
        sender = c.acc["sms_sent"].pop(server_id, None)
        if sender:
            sms_event(sender, "event_sms_delivered", id=server_id)
    return {}

# ---------------------------------------------------------------- chat

def session(sid, c, former=False):
    s = SESSIONS.get(sid)
    if s is None or (c.acc["user_id"] not in s["members"] and not (former and c.acc["user_id"] in s["per_user"])):
        raise Fail(4, "No such chat session")
    return s

def member_state(s, uid):
    return s["per_user"].setdefault(uid, {"muted": False, "pinned": 0, "deleted": False, "unread": 0,
                                          "marked_unread": False})

def members(s, but=None):
    return [a for a in (by_uid(u) for u in s["members"]) if a and a["user_id"] != but]

def fetched(m):
    others = set(m["seen"]) | set(m["delivered"])
    status = "seen" if m["seen"] else "delivered" if others else "sent"
    if m["type"] == "event":
        # In the history an event goes by its name without the live event's prefix, with its status.
        body = dict(m["body"], event=m["body"]["event"][len("chat_event_"):], status=status)
    else:
        body = {"from": m["from"], "status": status, "content": m["body"], "deleted": m["deleted"]}
    return {"type": m["type"], "msg_id": m["msg_id"], "id": m["msg_id"], "session_id": m["session"],
            "timestamp": m["timestamp"], "body": body}

def visible(s, uid):
    return [m for m in s["messages"] if uid not in m["hidden_for"]]

def summary(s, uid, with_messages=0):
    st, msgs = member_state(s, uid), visible(s, uid)
    other = [u for u in s["members"] if u != uid]
    # a group has no remote (the app keeps one chat a remote)
    item = {"session_id": s["id"], "type": s["type"], "remote": other[0] if s["type"] == "chat" and other else None,
            "unread": st["unread"], "draft": "", "pinned_timestamp": st["pinned"], "marked_unread": st["marked_unread"],
            "settings": {"group_active": uid in s["members"], "muted": st["muted"], "group_name": s["name"],
                         "admin": s["admin"], "participant_count": len(s["members"])},
            "pinned": s["pinned"], "deleted_ids": [m["msg_id"] for m in s["messages"] if uid in m["hidden_for"]],
            "message": fetched(msgs[-1]) if msgs else None}
    if with_messages:
        item["messages"] = [fetched(m) for m in msgs[-with_messages:]]
    return item

def add_message(s, sender_uid, msg_type, body, msg_id=None):
    m = {"msg_id": msg_id or new_id("m"), "session": s["id"], "from": sender_uid, "type": msg_type, "body": body,
         "timestamp": now_ns(), "delivered": [], "seen": [], "deleted": False, "hidden_for": []}
    s["messages"].append(m)
    s["modified"] = m["timestamp"]
    for uid in s["members"]:
        st = member_state(s, uid)
        st["deleted"] = False
        if uid != sender_uid:
            st["unread"] += 1
    return m

def group_event(s, c, event, **fields):
    """Stores a group event as an "event" message of the session and relays it to its members."""
    m = add_message(s, c.acc["user_id"], "event", None)
    body = dict(event=event, session_id=s["id"], id=m["msg_id"], timestamp=m["timestamp"], **fields)
    m["body"] = body
    return body

def act_create_session(c, r):
    me, remote = c.acc["user_id"], r.get("remote")
    if by_uid(remote) is None:
        raise Fail(5, "No such user")
    s = next((s for s in SESSIONS.values() if s["type"] == "chat" and sorted(s["members"]) == sorted([me, remote])),
             None)
    if s is None:
        s = {"id": new_id("s"), "type": "chat", "members": [me, remote], "admin": "", "name": "", "messages": [],
             "pinned": None, "per_user": {}, "modified": now_ns()}
        SESSIONS[s["id"]] = s
        emit(by_uid(remote), "chat_event_remote_session_created", session_id=s["id"], remote=me)
    member_state(s, me)["deleted"] = False
    emit(c.acc, "chat_event_session_created", session_id=s["id"], remote=remote)
    return {"session_id": s["id"]}

def act_create_group(c, r):
    uids = [c.acc["user_id"]] + [u for u in r.get("participants", []) if by_uid(u) and u != c.acc["user_id"]]
    s = {"id": new_id("g"), "type": "group_chat", "members": uids, "admin": c.acc["user_id"],
         "name": r.get("name", "Group"), "messages": [], "pinned": None, "per_user": {}, "modified": now_ns()}
    SESSIONS[s["id"]] = s
    body = group_event(s, c, "chat_event_group_created", name=s["name"], participant_count=len(uids),
                       admin=s["admin"])
    relay(s, body)
    return {"session_id": s["id"]}

def relay(s, body, accs=None):
    emit(accs if accs is not None else members(s), body["event"], **body)

def act_rename_group(c, r):
    s = session(r.get("session_id"), c)
    s["name"] = r.get("name", s["name"])
    relay(s, group_event(s, c, "chat_event_group_renamed", name=s["name"]))
    return {}

def act_leave_group(c, r):
    s = session(r.get("session_id"), c)
    body = group_event(s, c, "chat_event_participant_left", participant=c.acc["user_id"])
    relay(s, body)
    s["members"].remove(c.acc["user_id"])
    return {}

def act_kick(c, r):
    s, uid = session(r.get("session_id"), c), r.get("participant")
    if s["admin"] != c.acc["user_id"]:
        raise Fail(6, "Only the group admin can remove participants")
    if uid not in s["members"]:
        raise Fail(5, "No such participant")
    relay(s, group_event(s, c, "chat_event_participant_kicked", participant=uid))
    s["members"].remove(uid)
    return {}

def act_add_participants(c, r):
    s = session(r.get("session_id"), c)
    added = [u for u in r.get("participants", []) if by_uid(u) and u not in s["members"]]
    if not added:
        raise Fail(5, "No new participants")
    old = members(s)
    s["members"] += added
    relay(s, group_event(s, c, "chat_event_participants_joined", participants=added, **{"from": c.acc["user_id"]}),
          old)
    m = s["messages"][-1]
    emit([by_uid(u) for u in added], "chat_event_added", session_id=s["id"], name=s["name"], id=m["msg_id"],
         participant_count=len(s["members"]), timestamp=m["timestamp"], **{"from": c.acc["user_id"]})
    return {}

def act_sessions_delete(c, r):
    for sid in r.get("sessions", []):
        s = session(sid, c, former=True)
        member_state(s, c.acc["user_id"])["deleted"] = True
        for m in s["messages"]:
            m["hidden_for"].append(c.acc["user_id"])
    emit(c.acc, "chat_event_sessions_deleted", sessions=r.get("sessions", []))
    return {}

def act_mute(c, r):
    s = session(r.get("session_id"), c)
    member_state(s, c.acc["user_id"])["muted"] = bool(r.get("muted"))
    emit(c.acc, "chat_event_session_muted", session_id=s["id"], muted=bool(r.get("muted")))
    return {}

def act_pin_session(c, r):
    s = session(r.get("session_id"), c)
    st = member_state(s, c.acc["user_id"])
    if r["action"] == "chat_action_unpin_session":
        st["pinned"] = 0
        emit(c.acc, "chat_event_session_unpinned", session_id=s["id"])
    else:
        st["pinned"] = int(r.get("timestamp") or now_ns())
        emit(c.acc, "chat_event_session_pinned", session_id=s["id"], timestamp=st["pinned"])
    return {"session_id": s["id"], "timestamp": st["pinned"]}

def act_msgs_delete(c, r):
    s, ids = session(r.get("session_id"), c), r.get("msg_ids", [])
    for m in s["messages"]:
        if m["msg_id"] in ids:
            if r.get("everyone") and m["from"] != c.acc["user_id"]:
                raise Fail(6, "Only the sender can delete a message for everyone")
            if r.get("everyone"):
                m["deleted"] = True
            else:
                m["hidden_for"].append(c.acc["user_id"])
    emit(members(s) if r.get("everyone") else c.acc, "chat_event_msgs_deleted", session_id=s["id"],
         msg_ids=ids)
    return {}

def act_pin_message(c, r):
    s = session(r.get("session_id"), c)
    m = next((m for m in s["messages"] if m["msg_id"] == r.get("msg_id")), None)
    if m is None:
        raise Fail(4, "No such message")
    s["pinned"] = {"id": new_id("p"), "session_id": s["id"], "timestamp": now_ns(), "user_id": c.acc["user_id"],
                   "message": fetched(m)}
    relay(s, dict(s["pinned"], event="chat_event_message_pinned"))
    return {}

def act_unpin_message(c, r):
    # The app sends the pinned message's uid under "session_id"; either id finds the session.
    key = r.get("session_id")
    s = SESSIONS.get(key) or next((s for s in SESSIONS.values() if s["pinned"] and
                                    key in (s["pinned"]["id"], s["pinned"]["message"]["msg_id"])), None)
    if s is None or c.acc["user_id"] not in s["members"] or not s["pinned"]:
        raise Fail(4, "No pinned message")
    relay(s, dict(event="chat_event_message_unpinned", id=s["pinned"]["id"], timestamp=now_ns(),
                  session_id=s["id"], user_id=c.acc["user_id"]))
    s["pinned"] = None
    return {}

def act_send_msg(c, r):
    s = session(r.get("session_id"), c)
    if any(m["msg_id"] == r.get("msg_id") for m in s["messages"]):
        raise Fail(160, "Message already sent")
    m = add_message(s, c.acc["user_id"], r.get("msg_type", "text"), r.get("body", ""), r.get("msg_id"))
    emit(c.acc, "chat_event_carbon_copy", exclude=c, session_id=s["id"], msg_id=m["msg_id"], msg_type=m["type"],
         body=m["body"], timestamp=m["timestamp"])
    emit(members(s, but=c.acc["user_id"]), "chat_event_msg", session_id=s["id"], msg_id=m["msg_id"],
         msg_type=m["type"], body=m["body"], timestamp=m["timestamp"], **{"from": c.acc["user_id"]})
    return {"msg_timestamp": m["timestamp"], "msg_id": m["msg_id"]}

def mark(c, s, ids, key):
    authors = {}
    for m in s["messages"]:
        if m["msg_id"] in ids and c.acc["user_id"] not in m[key] and m["from"] != c.acc["user_id"]:
            m[key].append(c.acc["user_id"])
            authors.setdefault(m["from"], []).append(m["msg_id"])
    return authors

def act_delivered(c, r):
    s = session(r.get("session_id"), c)
    ids = r.get("msg_ids") or [r.get("msg_id")]
    for uid, msg_ids in mark(c, s, ids, "delivered").items():
        if r["action"] == "chat_action_list_delivered":
            emit(by_uid(uid), "chat_event_list_delivered", session_id=s["id"], msg_ids=msg_ids)
        else:
            for msg_id in msg_ids:
                emit(by_uid(uid), "chat_event_delivered", session_id=s["id"], msg_id=msg_id)
    return {}

def act_seen(c, r):
    s = session(r.get("session_id"), c)
    ids = [m["msg_id"] for m in s["messages"]]
    upto = ids[:ids.index(r.get("msg_id")) + 1] if r.get("msg_id") in ids else []
    for uid, msg_ids in mark(c, s, upto, "seen").items():
        emit(by_uid(uid), "chat_event_seen", session_id=s["id"], msg_id=msg_ids[-1])
    st = member_state(s, c.acc["user_id"])
    st["unread"], st["marked_unread"] = 0, False
    emit(c.acc, "chat_event_carbon_seen", exclude=c, session_id=s["id"], msg_id=r.get("msg_id"),
         timestamp=r.get("msg_timestamp", now_ns()))
    return {}

def act_typing(c, r):
    s = session(r.get("session_id"), c)
    emit(members(s, but=c.acc["user_id"]), "chat_event_typing", session_id=s["id"], user_id=c.acc["user_id"])
    return {}

def act_unread_session(c, r):
    s = session(r.get("session_id"), c)
    member_state(s, c.acc["user_id"])["marked_unread"] = True
    emit(c.acc, "chat_event_session_unread", session_id=s["id"])
    return {}

def act_messages(c, r):
    s = session(r.get("session_id"), c)
    msgs, count = visible(s, c.acc["user_id"]), int(r.get("count", 20))
    ids = [m["msg_id"] for m in msgs]
    at = ids.index(r["last_msg_id"]) if r.get("last_msg_id") in ids else None
    if r.get("direction") == "down":
        page = msgs[at + 1:at + 1 + count] if at is not None else msgs[-count:]
    else:
        page = msgs[max(0, at - count):at] if at is not None else msgs[-count:]
    return {"session_id": s["id"], "messages": [fetched(m) for m in page]}

def act_get_session(c, r):
    return {"session": summary(session(r.get("session_id"), c), c.acc["user_id"])}

def act_participants(c, r):
    s = session(r.get("session_id"), c)
    return {"session_id": s["id"], "participants": [{"id": u} for u in s["members"]]}

def my_sessions(c, since):
    uid = c.acc["user_id"]
    mine = [s for s in SESSIONS.values() if uid in s["per_user"] or uid in s["members"]]
    live = [s for s in mine if not member_state(s, uid)["deleted"] and s["modified"] > since]
    gone = [s["id"] for s in mine if member_state(s, uid)["deleted"]]
    return live, gone

def act_sessions(c, r):
    live, gone = my_sessions(c, int(r.get("modified_since", 0) or 0))
    return {"sessions": [summary(s, c.acc["user_id"]) for s in live], "deleted_sessions": gone, "timestamp": now_ns()}

def act_sync(c, r):
    """Builds the chat backup as the app reads it: a zip holding content.json, served by /fss/file."""
    live, gone = my_sessions(c, int(r.get("modified_since", 0) or 0))
    content = {"sessions": [summary(s, c.acc["user_id"], int(r.get("count", 20))) for s in live],
               "deleted_sessions": gone}
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr("content.json", json.dumps(content))
    file_id = new_id("f")
    FILES[file_id] = {"name": "chat_backup.zip", "type": "application/zip", "data": out.getvalue()}
    return {"file": dict(upload_json(file_id), url="%s/fss/file?id=%s" % (base_url(), file_id)), "timestamp": now_ns()}

# ---------------------------------------------------------------- calls (the SIP side) and conferences
# Each side of a call is a leg in CALLS: an account's leg is its call in the app (event_call_started / _updated /
# _finished, cmd_calls, hangup, switch_device, recording). Phones reach the server on the SIP port (see Line).

RING_TIMEOUT = 30     # seconds a call rings unanswered before it fails (missed for the callee)
OUTSIDE_DELAY = 0.1   # the outside world (numbers off this system, feature codes) rings after this, answers after 2x

class Line:
    """A connection to the SIP port, in the SIP stand-in's line protocol (stubs/pjsip's Pjsua speaks it): one
    message a line, fields separated by tabs. Phone to server: REGISTER user secret user-agent; INVITE call-id uri
    [caller number, on an outside line]; STATUS call-id code text (180, 200 answers, >= 300 refuses); BYE call-id;
    REFER call-id uri (blind transfer); JOIN call-id call-id (attended transfer). Server to phone: REGISTER code
    text; INVITE call-id remote header...; STATUS call-id code text; BYE call-id code text. A line that has not
    registered is an outside line: its calls come from the number they give."""
    def __init__(self, sock):
        self.sock, self.acc, self.ua, self.wlock = sock, None, "", threading.Lock()

    def send(self, *fields):
        try:
            with self.wlock:
                self.sock.sendall(("\t".join(str(f) for f in fields) + "\n").encode())
        except OSError:
            pass

LINES = []

def call_json(call):
    return {k: v for k, v in call.items() if k not in ("owner", "participants") and not k.startswith("_")}

def own_call(c, uid):
    call = CALLS.get(uid)
    if call is None or call["owner"] is not c.acc:
        raise Fail(7, "No such call")
    return call

def later(seconds, fn, *args):
    def run():
        with LOCK:
            fn(*args)
            flush()
    timer = threading.Timer(seconds, run)
    timer.daemon = True
    timer.start()

def sip_user(uri):
    return uri.split("sip:")[-1].split("@")[0]

def new_leg(owner, me, name, far, far_name, incoming, sip_call_id=None):
    """One side of a call: party me (of the account owner, or an outside number) talking with far."""
    uid = new_id("call")
    leg = CALLS[uid] = {"uid": uid, "cdr_uid": uid, "sip_call_id": sip_call_id or new_id("sip-"), "number": far,
                        "connectedNum": far, "connectedName": far_name, "state": 1, "callrecord": 0, "ctype": 1,
                        "pbx_user": 1, "incoming": int(incoming), "time": int(time.time()), "owner": owner,
                        "_me": me, "_name": name, "_line": None, "_rung": [], "_peer": None, "_up": 0}
    if owner:
        emit(owner, "event_call_started", **call_json(leg))
    return leg

def updated(leg, far=None):
    if far:
        leg.update(number=far["_me"], connectedNum=far["_me"], connectedName=far["_name"])
    if leg["owner"]:
        emit(leg["owner"], "event_call_updated", **call_json(leg))

def status(leg, code, text):
    if leg and leg["_line"]:
        leg["_line"].send("STATUS", leg["sip_call_id"], code, text)

def dial(caller, number):
    """The caller's leg calls number: the callee's leg is made and its phones ring."""
    acc = account("extension", number)
    callee = new_leg(acc, number, acc["name"] if acc else number, caller["_me"], caller["_name"], True)
    callee["_peer"], caller["_peer"] = caller, callee
    ring(callee, acc)

def ring(leg, acc, skip=None, headers=()):
    """Sends the leg's INVITE, with the headers, to the account's registered phones (but skip); without an account
    the call goes to the outside world, which the server plays: it rings, then answers."""
    if acc is None:
        later(OUTSIDE_DELAY, status, leg["_peer"], 180, "Ringing")
        return later(2 * OUTSIDE_DELAY, answer, leg, None)
    leg["_rung"] = [line for line in LINES if line.acc is acc and line is not skip]
    if not leg["_rung"]:
        return hang_up(leg, code=480, text="Temporarily Unavailable")
    for line in leg["_rung"]:
        line.send("INVITE", leg["sip_call_id"], '"%s" <sip:%s@%s>' % (leg["connectedName"], leg["connectedNum"],
                  line.sock.getsockname()[0]), "x-glocom-id: " + leg["uid"], *headers)
    status(leg["_peer"], 180, "Ringing")
    later(RING_TIMEOUT, lambda: leg["state"] == 1 and hang_up(leg, code=480, text="Temporarily Unavailable"))

def answer(leg, line):
    """The leg's phone on line (None: the outside world) answered: its other phones stop ringing and both sides
    are up; a callback goes on to dial its number, a moved call leaves the phone that had it."""
    if leg["uid"] not in CALLS or leg["state"] == 3:
        return
    for other in leg["_rung"]:
        if other is not line:
            other.send("BYE", leg["sip_call_id"], 200, "Call completed elsewhere")
    leg.update(_line=line, _rung=[])
    old, peer = leg.pop("_moves", None), leg["_peer"]
    if old:
        old["_peer"], peer["_peer"] = None, leg
        hang_up(old)
    else:
        status(peer, 200, "OK")
    for x in (leg, peer):
        if x:
            x.update(state=3, _up=x["_up"] or int(time.time()))
            updated(x)
    if "_then" in leg:
        dial(leg, leg.pop("_then"))

def hang_up(leg, by=None, code=487, text="Request Terminated"):
    """Ends the leg's call. Each phone on it but by hears so: a BYE when it talks or rings, the final status (code)
    when it waits for an answer; each account's side is finished and logged (missed when it rang unanswered)."""
    peer = leg["_peer"]
    for x in [leg] + ([peer] if peer and peer["_peer"] is leg else []):
        if CALLS.pop(x["uid"], None) is None:
            continue
        for line in x["_rung"]:
            if line is not by:
                line.send("BYE", x["sip_call_id"], 487, "Request Terminated")
        if x["_line"] and x["_line"] is not by:
            x["_line"].send(*(("BYE", x["sip_call_id"], 200, "Normal call clearing") if x["state"] == 3
                              else ("STATUS", x["sip_call_id"], code, text)))
        conf = CALLS.get(x.get("_conf"))
        me = conf and next((p for p in conf["participants"] if p["cid"] == x["_me"]), None)
        if me:  # the phone's call into a conference ended: that party leaves it
            conf_leave(conf, me)
        if x["owner"]:
            emit(x["owner"], "event_call_finished", **call_json(x))
            add_history(x["owner"], x["number"], x["connectedName"], int(time.time()) - x["_up"] if x["_up"] else 0,
                        (0 if x["_up"] else 1) if x["incoming"] else 2)

def refuse(leg, line, code, text):
    """One of the phones that rang refused the call or went away; when none rings any more, the call fails."""
    if line in leg["_rung"]:
        leg["_rung"].remove(line)
    if not leg["_rung"] and leg["state"] == 1:
        hang_up(leg, by=line, code=code, text=text)

def line_leg(line, sip_call_id):
    return next((x for x in CALLS.values() if x.get("sip_call_id") == sip_call_id
                 and (x.get("_line") is line or line in x.get("_rung", []))), None)

def on_line(line, f):
    """One message from a phone or an outside line."""
    if f[0] == "REGISTER":
        acc = account("extension", f[1])
        if acc is None or acc.get("archived") or acc["secret"] != f[2]:
            return line.send("REGISTER", 403, "Forbidden")
        line.acc, line.ua = acc, f[3] if len(f) > 3 else ""
        return line.send("REGISTER", 200, "OK")
    if f[0] == "INVITE":
        me, name = (line.acc["extension"], line.acc["name"]) if line.acc else (f[3], f[3])
        number = sip_user(f[2])
        parts = number.split("*")
        if len(parts) == 3 and parts[0] == me:  # the caller ID the app sets: own*shown number*number
            me, number = parts[1], parts[2]
        acc = account("extension", number)
        caller = new_leg(line.acc, me, name, number, acc["name"] if acc else number, False, f[1])
        caller["_line"] = line
        room = line.acc and any(m["number"] == number for m in DATA["server"].get("meetme", []))
        return join_room(caller, line, number) if room else dial(caller, number)
    leg = line_leg(line, f[1])
    if leg is None:
        return
    if f[0] == "STATUS" and int(f[2]) == 200:
        answer(leg, line)
    elif f[0] == "STATUS" and int(f[2]) >= 300:
        refuse(leg, line, int(f[2]), f[3])
    elif f[0] == "BYE":
        hang_up(leg, by=line)
    elif f[0] == "REFER" and leg["_peer"]:  # the far party is put through to the number; this phone leaves
        peer, leg["_peer"] = leg["_peer"], None
        hang_up(leg, by=line)
        dial(peer, sip_user(f[2]))
        updated(peer, peer["_peer"])
    elif f[0] == "JOIN" and leg["_peer"] and line_leg(line, f[2]):  # the far parties of both calls talk on
        other = line_leg(line, f[2])
        a, b, leg["_peer"], other["_peer"] = leg["_peer"], other["_peer"], None, None
        hang_up(leg, by=line)
        hang_up(other, by=line)
        a["_peer"], b["_peer"] = b, a
        updated(a, b)
        updated(b, a)

class LineHandler(socketserver.StreamRequestHandler):
    def handle(self):
        line = Line(self.request)
        with LOCK:
            LINES.append(line)
        try:
            for text in self.rfile:
                with LOCK:
                    on_line(line, text.decode().rstrip("\r\n").split("\t"))
                    flush()
        except (OSError, ValueError, IndexError):
            pass
        finally:
            with LOCK:
                LINES.remove(line)
                for x in list(CALLS.values()):
                    if x.get("_line") is line:
                        hang_up(x, by=line)
                    elif line in x.get("_rung", []):
                        refuse(x, line, 480, "Temporarily Unavailable")
                flush()

def act_callback(c, r):
    """Callback: the server rings the user's number (from_number), then puts it through to number."""
    mine, number = r.get("from_number", ""), r.get("number", "")
    if not mine:
        raise Fail(8, "No callback number")
    target = account("extension", number)
    leg = new_leg(c.acc, mine, c.acc["name"], number, target["name"] if target else number, False)
    leg["_then"] = number
    ring(leg, account("extension", mine))
    return {"uid": leg["uid"]}

def act_hangup(c, r):
    call = own_call(c, r.get("call_id"))
    if "participants" in call:
        del CALLS[call["uid"]]
        emit(c.acc, "event_conf_finished", uid=call["uid"])
    else:
        hang_up(call)
    return {}

def act_switch_device(c, r):
    """Moves the user's side of an answered call to another device: the number given (gsm_number), or the user's
    other registered phones (the stand-in knows no kinds of device: any device id rings them all); the first to
    answer takes the call over from the phone that had it."""
    old = own_call(c, r.get("call_id"))
    number, others = r.get("gsm_number"), [line for line in LINES if line.acc is c.acc and line is not old["_line"]]
    if old["state"] != 3 or not (number or others):
        raise Fail(7, "The call is not answered" if old["state"] != 3 else "No other device to switch to")
    leg = new_leg(c.acc, old["_me"], old["_name"], old["number"], old["connectedName"], old["incoming"])
    leg.update(_peer=old["_peer"], _moves=old)
    ring(leg, None if number else c.acc, skip=old["_line"])
    return {}

RECORDING = {"cmd_record_start": ((0,), 1), "cmd_record_pause": ((1,), 2), "cmd_record_resume": ((2,), 1),
             "cmd_record_stop": ((1, 2), 0)}   # action: (recording states it applies to, state after it)

def act_record(c, r):
    """Starts, pauses, resumes or stops the recording of an answered call (callrecord: 0 none, 1 on, 2 paused)."""
    call, (before, after) = own_call(c, r.get("call_id")), RECORDING[r["action"]]
    if call.get("state") != 3 or call["callrecord"] not in before:
        raise Fail(9, "Cannot %s the recording of this call" % r["action"][11:])
    call["callrecord"] = after
    emit(c.acc, "event_call_record_status", uid=call["uid"], state=after)
    return {"state": after}

def conf_join(c, conf, number):
    ext = account("extension", number)
    p = {"uid": new_id("p"), "cid": number, "cid_name": ext["name"] if ext else number, "muted": 0, "talking": "0"}
    conf["participants"].append(p)
    emit(c.acc, "event_conf_join", uid=conf["uid"], participant_uid=p["uid"], name=p["cid_name"], num=number,
         mute=0, talking="0")

def conf_leave(conf, p):
    conf["participants"].remove(p)
    emit(conf["owner"], "event_conf_leave", uid=conf["uid"], participant_uid=p["uid"], name=p["cid_name"],
         num=p["cid"], mute=p["muted"], talking=p["talking"])
    if not conf["participants"]:
        del CALLS[conf["uid"]]
        emit(conf["owner"], "event_conf_finished", uid=conf["uid"])

def new_conf(c, number, numbers, dynamic):
    # a dynamic conference goes by its number, as the app knows it (it sends that number as its uid)
    uid = number if dynamic else new_id("conf")
    name = next((m["name"] for m in DATA["server"].get("meetme", []) if m["number"] == number), "Conference " + number)
    conf = CALLS[uid] = {"uid": uid, "number": number, "name": name, "dynamic_conf": dynamic,
                         "participants": [], "owner": c.acc}
    emit(c.acc, "event_conf_started", uid=uid, name=conf["name"], number=number, dynamic_conf=dynamic)
    for n in [c.acc["extension"]] + list(numbers):
        conf_join(c, conf, n)
    return conf

def room_conf(acc, number):
    """The account's live conference in the room of that number (the meetme list), or None."""
    return next((x for x in CALLS.values() if x["owner"] is acc and "participants" in x and x["number"] == number
                 and not x["dynamic_conf"]), None)

def act_start_conf(c, r):
    join = r.get("join-dynamic-meetme-id") or (r.get("number") if r.get("number") in CALLS else None)
    room = None if join else room_conf(c.acc, str(r.get("number")))
    if join or room:
        conf = room or own_call(c, join)
        for n in r.get("numbers", []):
            conf_join(c, conf, n)
    else:
        conf = new_conf(c, str(r.get("number", now_ms())), r.get("numbers", []), int(r.get("dynamic-meetme", 0)))
        # the user's side: the server calls the user's phones (device) or the number given (from_number), to be
        # answered at once
        leg = new_leg(c.acc, c.acc["extension"], c.acc["name"], conf["number"], conf["name"], True)
        leg["_conf"] = conf["uid"]
        ring(leg, None if r.get("from_number") else c.acc, headers=["Call-Info: answer-after=0"])
    return {"uid": conf["uid"], "conf_number": conf["number"]}

def join_room(leg, line, number):
    """A phone's call to a room's number (the meetme list): the room answers, and the caller joins the account's
    conference in that room (started now if the account has none there); hanging up leaves it."""
    conf = room_conf(line.acc, number) or new_conf(line, number, [], 0)
    if not any(p["cid"] == leg["_me"] for p in conf["participants"]):
        conf_join(line, conf, leg["_me"])
    leg["_conf"] = conf["uid"]
    def answered():
        if leg["uid"] in CALLS:
            leg.update(state=3, _up=int(time.time()))
            status(leg, 200, "OK")
            updated(leg)
    later(OUTSIDE_DELAY, answered)

def act_add_into_call(c, r):
    """Invites the numbers into the user's call: a conference (or the user's call into one) gets them joined, a
    two-party call becomes a new conference of both parties and them. Each number's outcome comes first, as an
    event_async_req_status of state 4 (joined) or 5 (failed: an archived extension can't be reached)."""
    call = own_call(c, r.get("call_id"))
    conf = call if "participants" in call else CALLS.get(call.get("_conf"))
    number, joined = conf["number"] if conf else str(now_ms()), []
    for n in r.get("numbers", []):
        ext = account("extension", n)
        failed = bool(ext and ext.get("archived"))
        emit(c.acc, "event_async_req_status", action="add_into_call", actionid=r.get("actionid", ""),
             async_req_type=1, conf_number=number, id=conf["uid"] if conf else "", number=n, state=5 if failed else 4,
             state_text="Unavailable" if failed else "Completed", type="event")
        if not failed:
            joined.append(n)
    if conf is None:
        conf = new_conf(c, number, [call["number"]] + joined, 1)
        call["_conf"] = conf["uid"]
    else:
        for n in joined:
            conf_join(c, conf, n)
    return {"conf_number": number}

def act_conf_participant(c, r):
    conf = own_call(c, r.get("bridge_uid"))
    p = next((p for p in conf["participants"] if r.get("participant_uid") in (p["uid"], p["cid"])), None)
    if p is None:
        raise Fail(7, "No such participant")
    if r["action"] != "mute":
        conf_leave(conf, p)
        return {}
    p["muted"] = int(r.get("mute", "0"))
    emit(c.acc, "event_conf_mute", uid=conf["uid"], participant_uid=p["uid"], name=p["cid_name"], num=p["cid"],
         mute=p["muted"], talking=p["talking"])
    return {}

def act_calls(c, r):
    mine = [x for x in CALLS.values() if x["owner"] is c.acc]
    return {"calls": [call_json(x) for x in mine if "participants" not in x],
            "conferences": [dict(call_json(x), participants=x["participants"]) for x in mine if "participants" in x],
            "parked_calls": []}

def act_meetme_list(c, r):
    """The rooms, each with the account's live conference there (its uid and participants)."""
    rooms = [(m, room_conf(c.acc, m["number"])) for m in DATA["server"].get("meetme", [])]
    return {"conferences": [dict(m, participants=[], dynamic_conf=0) if conf is None
                            else dict(m, uid=conf["uid"], participants=conf["participants"], dynamic_conf=0)
                            for m, conf in rooms]}

# ---------------------------------------------------------------- auth, init, dispatch

MIN_INTERNAL_VERSION = 7

def act_auth(c, r):
    email = str(r.get("email", "")).lower()
    tries, last = FAILED.get(email, [0, 0])
    if tries >= 5 and time.time() - last < 60:
        raise Fail(103, "Too many failed logins, try again in a minute")
    acc = account("email", email)
    if acc is None or acc.get("archived") or acc["password"] != r.get("password"):
        FAILED[email] = [tries + 1, time.time()]
        raise Fail(-11, "Wrong email or password")
    FAILED.pop(email, None)
    if int(str(r.get("internal_version", "0")).split(".")[0] or 0) < MIN_INTERNAL_VERSION:
        raise Fail(163, "Client version is not supported by this server")
    if "editions" in acc and int(r.get("edition", 0)) not in acc["editions"]:
        raise Fail(102, "This edition is not allowed for the user")
    if r.get("new_password"):
        acc["password"], acc["must_change_password"] = r["new_password"], False
    elif acc.get("must_change_password"):
        raise Fail(104, "A new password must be set")
    c.acc = acc
    s = DATA["server"]
    return {"chat_user_id": acc["user_id"], "extension": acc["extension"], "secret": acc["secret"],
            "pbxware_version": s["pbxware_version"], "protocol_version": 1.0, "tenant_code": "",
            "license": s["license"],
            # the app's LoginResponse reads the allowed editions as one string
            "editions": ",".join(str(e) for e in acc.get("editions", [8]))}

def act_init(c, r):
    c.send({"type": "response", "action": "init", "state": "begin"})
    for sub in r.get("actions", []):
        if sub.get("action") in INIT_ACTIONS:
            c.send(respond(c, sub))
    c.send({"type": "response", "action": "init", "state": "end", "success": 1})
    c.ready, c.events_on = True, True
    presence_changed(c.acc)
    return None

INIT_ACTIONS = {"cmd_meetme_list": act_meetme_list, "extensions": act_extensions, "cmd_vm_list": act_vm_list,
                "sys_info": act_sys_info, "cmd_sys_features": act_sys_features,
                "cmd_pbxware_config": act_pbxware_config, "cmd_get_dashboard_data": act_dashboard,
                "cmd_get_enhanced_services": act_enhanced_services, "cmd_calls": act_calls,
                "cmd_get_sms_permissions": act_sms_permissions, "cmd_get_mobile_phones": act_get_mobile_phones,
                "cmd_get_call_history": act_call_history}

ACTIONS = dict(INIT_ACTIONS, **{
    "auth": act_auth, "init": act_init, "cmd_get_presence": act_get_presence, "cmd_change_status": act_change_status,
    "cmd_dnd": act_dnd, "cmd_block_callerid": act_block_callerid, "cmd_call_forwarding": act_call_forwarding,
    "cmd_get_callerid_numbers": act_callerid_numbers, "cmd_set_mobile_phones": act_set_mobile_phones,
    "cmd_set_avatar": act_set_avatar, "cmd_start_stop_events": act_start_stop_events,
    "cmd_pns_register_token": act_pns_token, "cmd_pns_delete_token": act_pns_token,
    "cmd_pns_stop_notifications": act_pns_token, "cmd_clear_call_history": act_clear_history,
    "cmd_call_history_seen": act_history_seen, "cmd_vm_get_file": act_vm_get_file,
    "cmd_vm_delete": act_vm_delete_or_move, "cmd_vm_move_to_folder": act_vm_delete_or_move,
    "cmd_send_sms": act_send_sms, "cmd_get_sms": act_get_sms, "cmd_sms_ack": act_sms_ack,
    "chat_action_create_session": act_create_session, "chat_action_create_group": act_create_group,
    "chat_action_rename_group": act_rename_group, "chat_action_leave_group": act_leave_group,
    "chat_action_kick_participant": act_kick, "chat_action_add_participants": act_add_participants,
    "chat_action_sessions_delete": act_sessions_delete, "chat_action_mute": act_mute,
    "chat_action_pin_session": act_pin_session, "chat_action_unpin_session": act_pin_session,
    "chat_action_pin_reorder_session": act_pin_session, "chat_action_msgs_delete": act_msgs_delete,
    "chat_action_pin_message": act_pin_message, "chat_action_unpin_message": act_unpin_message,
    "chat_action_send_msg": act_send_msg, "chat_action_delivered": act_delivered,
    "chat_action_list_delivered": act_delivered, "chat_action_seen": act_seen, "chat_action_typing": act_typing,
    "chat_action_unread_session": act_unread_session, "chat_action_messages": act_messages,
    "chat_action_get_session": act_get_session, "chat_action_participants": act_participants,
    "chat_action_sessions": act_sessions, "chat_action_sync": act_sync,
    "call": act_callback, "hangup": act_hangup, "switch_device": act_switch_device,
    "cmd_record_start": act_record, "cmd_record_stop": act_record, "cmd_record_pause": act_record,
    "cmd_record_resume": act_record, "start_conf": act_start_conf, "add_into_call": act_add_into_call,
    "kick": act_conf_participant, "mute": act_conf_participant})

def respond(c, r):
    action = r.get("action")
    head = {"type": "response", "action": action}
    if "actionid" in r:
        head["actionid"] = r["actionid"]
    try:
        if action not in ACTIONS:
            raise Fail(1000, "Unknown action")
        if c.acc is None and action != "auth":
            raise Fail(169, "Not authenticated")
        fields = ACTIONS[action](c, r)
        return None if fields is None else dict(head, success=1, **fields)
    except Fail as f:
        return dict(head, success=0, error_code=f.code, message=f.message)

class SocketHandler(socketserver.BaseRequestHandler):
    def handle(self):
        try:
            sock = TLS.wrap_socket(self.request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            print("pwserver: TLS handshake failed:", e)
            return
        c = Conn(sock)
        with LOCK:
            CONNS.append(c)
        try:
            for line in sock.makefile("r", encoding="utf-8"):
                if not line.strip():
                    continue
                try:
                    request = json.loads(line)
                except ValueError:
                    continue
                with LOCK:
                    reply = respond(c, request)
                    if reply is not None:
                        c.send(reply)
                    flush()
        except (OSError, ssl.SSLError):
            pass
        finally:
            with LOCK:
                CONNS.remove(c)
                if c.acc is not None and c.ready:
                    c.acc["last_seen"] = int(time.time())
                    presence_changed(c.acc)
                    flush()

# ---------------------------------------------------------------- HTTPS

def base_url():
    return "https://127.0.0.1" + ("" if ARGS.https_port == 443 else ":%d" % ARGS.https_port)

def upload_json(file_id):
    f = FILES[file_id]
    kind = f["type"].split("/")[0]
    return {"id": file_id, "name": f["name"], "size": len(f["data"]),
            "type": kind if kind in ("image", "video", "audio") else "other", "dimensions": "",
            "thumbnail": file_id if kind == "image" else "", "thumb_size": len(f["data"]) if kind == "image" else 0,
            "thumb_dim": ""}

class HttpsHandler(BaseHTTPRequestHandler):
    def reply(self, code, body=b"", ctype="application/json", **headers):
        body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def user(self):
        try:
            name, _, password = base64.b64decode(self.headers.get("Authorization", "")[6:]).decode().partition(":")
        except ValueError:
            return None
        acc = account("email", name) or account("extension", name) or account("user_id", name)
        return acc if acc and acc["password"] == password else None

    def do_GET(self):
        url = urlparse(self.path)
        with LOCK:
            if url.path.startswith("/branding/"):
                if url.path.split("/")[2] != DATA["server"]["license"]:
                    return self.reply(404, {"error": "no branding for this license"})
                body = json.dumps(DATA["branding"]).encode()
                return self.reply(200, body, Etag=hashlib.sha1(body).hexdigest())
            if url.path.startswith("/avatars/"):
                f = FILES.get("avatar:" + url.path[len("/avatars/"):])
                return self.reply(200, f["data"], f["type"]) if f else self.reply(404, {"error": "not found"})
            if url.path != "/fss/file":
                return self.reply(404, {"error": "not found"})
            if self.user() is None:
                return self.reply(401, {"error": "unauthorized"})
            f = FILES.get(parse_qs(url.query).get("id", [""])[0])
            return self.reply(200, f["data"], f["type"]) if f else self.reply(410, {"error": "file is gone"})

    def body(self):
        """The request body, sent whole (Content-Length) or in chunks (the app's streamed uploads)."""
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return data

    def do_POST(self):
        url = urlparse(self.path)
        data = self.body()
        with LOCK:
            if url.path.rstrip("/") == "/password-recovery":
                email = parse_qs(data.decode()).get("email", [""])[0]
                if account("email", email) is None:
                    return self.reply(404, {"error": "no such user"})
                print("pwserver: password recovery link for %s: %s/password-recovery/?token=%s"
                      % (email, base_url(), new_id()))
                return self.reply(200, {"success": 1})
            if url.path == "/feedback":
                FEEDBACK.append(feedback(self.headers, data))
                print("pwserver: feedback %d stored: %s" % (len(FEEDBACK), FEEDBACK[-1]), flush=True)
                return self.reply(200, {"success": 1})
            if url.path == "/counter/v2/usage.json":
                REPORTS.append(json.loads(data or b"{}"))
                print("pwserver: usage report %d: %s" % (len(REPORTS), REPORTS[-1]), flush=True)
                return self.reply(200, {"success": 1})
            if url.path != "/fss/file":
                return self.reply(404, {"error": "not found"})
            if self.user() is None:
                return self.reply(401, {"error": "unauthorized"})
            name = parse_qs(url.query).get("name", ["file"])[0]
            file_id = new_id("f")
            FILES[file_id] = {"name": name, "type": mime(name), "data": data}
            return self.reply(200, upload_json(file_id))

def mime(name):
    return mimetypes.guess_type(name)[0] or "application/octet-stream"

def feedback(headers, data):
    """The feedback form's JSON post, or the advanced form's multipart upload: a "data" part and
    "files" parts, from the user whose e-mail is the base64 Authorization header."""
    ctype = headers.get("Content-Type", "")
    if not ctype.startswith("multipart/"):
        return {"from": None, "data": json.loads(data), "files": []}
    form = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + data)
    parts = list(form.iter_parts())
    fields = [p.get_payload(decode=True) for p in parts if p.get_param("name", header="content-disposition") == "data"]
    return {"from": base64.b64decode(headers.get("Authorization", "")).decode(),
            "data": json.loads(fields[0]) if fields else None,
            "files": [(p.get_filename(), len(p.get_payload(decode=True))) for p in parts if p.get_filename()]}

# ---------------------------------------------------------------- DNS

class DnsHandler(socketserver.BaseRequestHandler):
    """Answers _pwproxy._tcp.<domain> SRV for the account domains: the domain itself on the socket
    port; every other name does not exist."""
    def handle(self):
        query, sock = self.request
        labels, i = [], 12
        while i < len(query) and query[i]:
            labels.append(query[i + 1:i + 1 + query[i]].decode(errors="replace").lower())
            i += 1 + query[i]
        if len(query) < i + 5:
            return
        domain = ".".join(labels[2:])
        known = labels[:2] == ["_pwproxy", "_tcp"] and domain in {a["email"].split("@")[1].lower() for a in ACCOUNTS}
        answer = b""
        if known and query[i + 1:i + 3] == b"\0\x21":
            target = b"".join(bytes([len(p)]) + p.encode() for p in labels[2:]) + b"\0"
            rdata = struct.pack(">HHH", 10, 0, ARGS.port) + target
            answer = b"\xc0\x0c" + struct.pack(">HHIH", 33, 1, 60, len(rdata)) + rdata
        # response, authoritative, recursion desired as asked and available; NXDOMAIN for unknown names
        flags = 0x8480 | (query[2] & 1) << 8 | (0 if known else 3)
        head = query[:2] + struct.pack(">HHHHH", flags, 1, 1 if answer else 0, 0, 0)
        sock.sendto(head + query[12:i + 5] + answer, self.client_address)

# ---------------------------------------------------------------- start

def ring_extension(extension, caller):
    """An outside caller on an outside line of the running server: rings the extension, prints what comes back."""
    sock, sip_call_id = socket.create_connection(("127.0.0.1", ARGS.sip_port)), new_id("out-")
    sock.sendall(("INVITE\t%s\tsip:%s@127.0.0.1\t%s\n" % (sip_call_id, extension, caller)).encode())
    try:
        for text in sock.makefile("r"):
            f = text.rstrip("\n").split("\t")
            print("pwserver:", " ".join(f), flush=True)
            if f[0] == "BYE" or int(f[2]) >= 300:
                return
    except KeyboardInterrupt:
        sock.sendall(("BYE\t%s\n" % sip_call_id).encode())

def main():
    global ARGS, TLS
    p = argparse.ArgumentParser(description="Stand-in phone-system server on 127.0.0.1")
    p.add_argument("--port", type=int, default=10009, help="TLS JSON socket port (the app uses 10009)")
    p.add_argument("--https-port", type=int, default=443, help="HTTPS port for files and password recovery")
    p.add_argument("--dns-port", type=int, default=53, help="UDP DNS port answering the accounts' SRV records")
    p.add_argument("--sip-port", type=int, default=5060, help="port the phones (the SIP stack stand-in) register on")
    p.add_argument("--ring", metavar="EXTENSION", help="ring EXTENSION from an outside number through the running "
                   "server instead of serving; the call's progress is printed, Ctrl-C hangs up")
    p.add_argument("--from", dest="caller", default="12025550142", help="the outside number that --ring calls from")
    p.add_argument("--data", default=os.path.join(HERE, "accounts.json"))
    p.add_argument("--cert", default=os.path.join(HERE, "cert.pem"))
    ARGS = p.parse_args()
    if ARGS.ring:
        return ring_extension(ARGS.ring, ARGS.caller)
    load_data(ARGS.data)
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(ARGS.cert)
    # The app keeps only TLS_DHE_RSA/_DHE_DSS/_RSA_WITH_AES_256_CBC_SHA, which the default list lacks.
    TLS.set_ciphers("DEFAULT:AES256-SHA:DHE-RSA-AES256-SHA")
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    pw = socketserver.ThreadingTCPServer(("127.0.0.1", ARGS.port), SocketHandler)
    sip = socketserver.ThreadingTCPServer(("127.0.0.1", ARGS.sip_port), LineHandler)
    threading.Thread(target=sip.serve_forever, daemon=True).start()
    https = ThreadingHTTPServer(("127.0.0.1", ARGS.https_port), HttpsHandler)
    https.socket = TLS.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    dns = socketserver.ThreadingUDPServer(("127.0.0.1", ARGS.dns_port), DnsHandler)
    threading.Thread(target=dns.serve_forever, daemon=True).start()
    print("pwserver: socket on 127.0.0.1:%d, HTTPS on %s, DNS on port %d, SIP on port %d, %d accounts"
          % (ARGS.port, base_url(), ARGS.dns_port, ARGS.sip_port, len(ACCOUNTS)), flush=True)
    pw.serve_forever()


if __name__ == "__main__":
    main()
