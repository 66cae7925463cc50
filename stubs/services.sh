#!/usr/bin/env bash
# Installs and starts what the plug-in talks to here: Redis with a Sentinel (master mymaster on
# 127.0.0.1:6379, sentinel on 26379), and a socat pty pair that stands in for the lander's serial
# link: /tmp/rac-tty-plugin is the plug-in's serial-port, /tmp/rac-tty-lander the lander's end.
set -eu
need=""
for p in redis-server:redis-server redis-sentinel:redis-sentinel socat:socat rawtoppm:netpbm gm:graphicsmagick; do
  command -v "${p%%:*}" >/dev/null || need="$need ${p#*:}"
done
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

run=/tmp/rac-services
mkdir -p "$run"
if ! redis-cli -p 6379 ping >/dev/null 2>&1; then
  redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --dir "$run" --logfile "$run/redis.log"
fi
if ! redis-cli -p 26379 ping >/dev/null 2>&1; then
  printf 'port 26379\nbind 127.0.0.1\ndir %s\nsentinel monitor mymaster 127.0.0.1 6379 1\n' "$run" > "$run/sentinel.conf"
  redis-sentinel "$run/sentinel.conf" --daemonize yes --logfile "$run/sentinel.log"
fi
if ! pgrep -f "socat pty,link=/tmp/rac-tty-plugin" >/dev/null; then
  nohup socat pty,link=/tmp/rac-tty-plugin,raw,echo=0 pty,link=/tmp/rac-tty-lander,raw,echo=0 >"$run/socat.log" 2>&1 &
fi
for i in $(seq 50); do
  if [ -e /tmp/rac-tty-lander ] && redis-cli -p 26379 sentinel get-master-addr-by-name mymaster | grep -q 6379; then
    echo "services up"
    exit 0
  fi
  sleep 0.2
done
echo "services did not come up" >&2
exit 1
