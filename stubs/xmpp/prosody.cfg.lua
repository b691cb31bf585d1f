-- Configuration of Debian's prosody, the XMPP server the app logs in to. stubs/servers.sh starts it
-- with WARRIOR_RUN_DIR (data, pid) and WARRIOR_RCP_SECRET (the RPC component's secret) set.
local run = os.getenv("WARRIOR_RUN_DIR")
run_as_root = true
pidfile = run .. "/prosody.pid"; data_path = run .. "/data"
log = { { levels = { min = "info" }, to = "file", filename = run .. "/prosody.log" } }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "smacks"; "posix" }
modules_disabled = { "s2s"; "s2s_auth_certs"; "offline" }
authentication = "internal_hashed"; storage = "internal"; allow_registration = false
c2s_require_encryption = true
c2s_ports = { 5222 }; c2s_interfaces = { os.getenv("WARRIOR_HOST") }
component_ports = { 5347 }; component_interfaces = { os.getenv("WARRIOR_HOST") }
VirtualHost "localhost"
  ssl = { certificate = "certs/localhost.crt"; key = "certs/localhost.key" }
Component "localhost.rcp"
  component_secret = os.getenv("WARRIOR_RCP_SECRET")
