#!/usr/bin/env bash
# Starts (or stops) a one-node Redis cluster on 127.0.0.1:7000 that owns all 16384 slots;
# the tests and the README example reach it through -Dredis.cluster.hostandport=127.0.0.1:7000.
set -euo pipefail
dir=/tmp/ml-redis-7000
if [ "${1:-start}" = stop ]; then
  redis-cli -p 7000 shutdown nosave >/dev/null 2>&1 || true
  exit 0
fi
if redis-cli -p 7000 ping >/dev/null 2>&1; then exit 0; fi
rm -rf "$dir" && mkdir -p "$dir"
redis-server --port 7000 --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$dir/nodes.conf" \
  --dir "$dir" --save '' --appendonly no --daemonize yes --logfile "$dir/redis.log"
for _ in $(seq 50); do redis-cli -p 7000 ping >/dev/null 2>&1 && break; sleep 0.1; done
redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
for _ in $(seq 100); do
  redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' && exit 0
  sleep 0.1
done
echo "Redis cluster did not come up" >&2; exit 1
