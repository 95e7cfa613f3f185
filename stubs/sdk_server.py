# Stand-in for the SDK server: serves users.json's players on 127.0.0.1; argument: the client key.
# Prints its port; ends when its standard input closes.
import hashlib, json, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qsl

USERS = json.load(open(sys.path[0] + '/users.json', encoding='utf-8'))

def answer(path, q):
    sign = q.pop('sign', '')
    user = USERS.get(q.get('uid'))
    if user and hashlib.md5(('&'.join(f'{k}={q[k]}' for k in sorted(q)) + sys.argv[1]).encode()).hexdigest() == sign:
        red = user['red_point']
        if path == '/float/red_point':
            return red
        if path == '/activity/read' and q['type'] == '4':
            if q['target_id'] == str(red['new_voucher_id']):
                red['new_voucher_status'] = 0
            return {}
        if path == '/voucher/list' and q.get('token') == user['token']:
            return user['voucher']

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        data = answer(url.path, dict(parse_qsl(url.query)))
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({'code': 0, 'msg': '请求无效'} if data is None else {'code': 1, 'msg': '', 'data': data}).encode())

    def log_message(self, *args):
        pass

server = ThreadingHTTPServer(('127.0.0.1', 0), Handler)
print(server.server_address[1], flush=True)
threading.Thread(target=server.serve_forever, daemon=True).start()
sys.stdin.read()
