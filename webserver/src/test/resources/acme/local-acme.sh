#!/usr/bin/env bash
# Starts or stops a local ACME server for the tests and manual runs (see the README):
# pebble-challtestsrv as DNS (every name is 127.0.0.1, TXT records over its management port 8055),
# pebble as ACME server and nginx on 127.0.0.1:443 serving https://acme-v02.api.letsencrypt.org/directory.
# usage: local-acme.sh start|stop DIR   (DIR receives keys, trust store, configs, logs and pids)
set -eu
cmd=$1; dir=$(mkdir -p "$2" && cd "$2" && pwd)
stop() {
    for p in challtestsrv pebble; do
        [ -f "$dir/$p.pid" ] && kill "$(cat "$dir/$p.pid")" 2>/dev/null || true
        rm -f "$dir/$p.pid"
    done
    [ -f "$dir/nginx.pid" ] && nginx -c "$dir/nginx.conf" -s stop 2>/dev/null || true
}
if [ "$cmd" = stop ]; then stop; exit 0; fi
stop
cd "$dir"
mkdir -p tmp
for name in acme-v02.api.letsencrypt.org localhost; do
    [ -f "$name.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$name" \
        -addext "subjectAltName=DNS:$name,IP:127.0.0.1" -keyout "$name.key" -out "$name.crt" 2>/dev/null
done
[ -f truststore.p12 ] || keytool -importcert -noprompt -alias acme -file acme-v02.api.letsencrypt.org.crt \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null
cat > pebble.json <<JSON
{"pebble":{"listenAddress":"127.0.0.1:14000","managementListenAddress":"127.0.0.1:15000","certificate":"$dir/localhost.crt",
"privateKey":"$dir/localhost.key","httpPort":80,"tlsPort":5001,"ocspResponderURL":"","externalAccountBindingRequired":false}}
JSON
cat > nginx.conf <<CONF
pid $dir/nginx.pid;
error_log $dir/nginx-error.log;
events {}
http {
    access_log $dir/nginx-access.log;
    client_body_temp_path $dir/tmp; proxy_temp_path $dir/tmp; fastcgi_temp_path $dir/tmp;
    uwsgi_temp_path $dir/tmp; scgi_temp_path $dir/tmp;
    server {
        listen 127.0.0.1:443 ssl;
        ssl_certificate $dir/acme-v02.api.letsencrypt.org.crt;
        ssl_certificate_key $dir/acme-v02.api.letsencrypt.org.key;
        location = /directory { proxy_pass https://127.0.0.1:14000/dir; proxy_set_header Host \$host; }
        location / { proxy_pass https://127.0.0.1:14000; proxy_set_header Host \$host; }
    }
}
CONF
pebble-challtestsrv -defaultIPv4 127.0.0.1 -defaultIPv6 "" -dns01 127.0.0.1:8053 -http01 "" -https01 "" \
    -tlsalpn01 "" -management 127.0.0.1:8055 > challtestsrv.log 2>&1 &
echo $! > challtestsrv.pid
PEBBLE_VA_NOSLEEP=1 PEBBLE_WFE_NONCEREJECT=0 PEBBLE_AUTHZREUSE=100 \
    pebble -config pebble.json -dnsserver 127.0.0.1:8053 > pebble.log 2>&1 &
echo $! > pebble.pid
nginx -c "$dir/nginx.conf"
for i in $(seq 1 100); do
    curl -sf --cacert acme-v02.api.letsencrypt.org.crt --resolve acme-v02.api.letsencrypt.org:443:127.0.0.1 \
        https://acme-v02.api.letsencrypt.org/directory >/dev/null && exit 0
    sleep 0.1
done
echo "local ACME server did not answer, see $dir/*.log" >&2
exit 1
