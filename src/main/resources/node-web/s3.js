// S3 page: state and counters of the read-only S3 gateway.
'use strict';
document.addEventListener('DOMContentLoaded', function () {
  function counts(obj) {
    return Object.keys(obj || {}).map(function (k) { return [k, obj[k]]; });
  }
  function refresh() {
    UI.get('/api/s3').then(function (s) {
      UI.error('');
      var on = s.enabled !== false && s.state !== 'disabled';
      UI.add(UI.fill('status'), UI.kv([
        ['State', UI.state(s.state)], ['Enabled', on ? 'yes' : 'no'], ['Endpoint', s.endpoint],
        ['Listen', UI.present(s.listen_host) ? s.listen_host + ':' + s.port : '–'],
        ['Read-only', s.read_only === undefined ? '–' : s.read_only ? 'yes' : 'no'],
        ['Authentication', (s.authentication || []).join(', ')],
        ['Started', UI.time(s.started_at_ms)], ['Uptime', UI.present(s.uptime_ms) ? UI.duration(s.uptime_ms) : '–'],
        ['Observed', UI.time(s.observed_at_ms)]
      ]));
      UI.add(UI.fill('requests'), UI.kv([
        ['Active', s.active_requests], ['Total', s.requests_total], ['Succeeded', s.requests_succeeded],
        ['Failed', s.requests_failed], ['Mean time', UI.present(s.mean_request_ms) ? s.mean_request_ms.toFixed(1) + ' ms' : '–'],
        ['Object bytes sent', UI.present(s.object_bytes_sent) ? UI.bytes(s.object_bytes_sent) : '–']
      ]));
      var c = UI.fill('counts');
      UI.add(c, UI.el('h3', null, 'Methods'), UI.table(['Method', 'Requests'], counts(s.methods)),
        UI.el('h3', null, 'HTTP statuses'), UI.table(['Status', 'Responses'], counts(s.http_statuses)));
    }, function (e) { UI.error(e.message); });
  }
  refresh();
  setInterval(refresh, 5000);
});
