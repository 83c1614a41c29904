// Shared helpers for every dashboard page, and the overview page (index.html).
'use strict';
var UI = (function () {
  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text !== undefined && text !== null) e.textContent = String(text);
    return e;
  }
  function add(parent) {
    for (var i = 1; i < arguments.length; i++) {
      var c = arguments[i];
      if (c === null || c === undefined) continue;
      parent.appendChild(c instanceof Node ? c : document.createTextNode(String(c)));
    }
    return parent;
  }
  function clear(e) { while (e.firstChild) e.removeChild(e.firstChild); return e; }
  function get(path) {
    return fetch(path, { cache: 'no-store' }).then(function (r) {
      return r.json().catch(function () { return {}; }).then(function (body) {
        if (!r.ok) throw new Error(path + ': ' + r.status + ' ' + (body.error || r.statusText));
        return body;
      });
    });
  }
  function error(message) {
    var box = document.getElementById('error');
    if (!box) return;
    box.textContent = message ? String(message) : '';
    box.hidden = !message;
  }
  function present(v) { return v !== undefined && v !== null && v !== ''; }
  function text(v) {
    if (!present(v)) return '–';
    if (typeof v === 'object') return JSON.stringify(v);
    return String(v);
  }
  function time(ms) {
    if (!ms || ms <= 0) return '–';
    var d = new Date(ms);
    return isNaN(d.getTime()) ? String(ms) : d.toLocaleString();
  }
  function bytes(n) {
    if (typeof n !== 'number' || n < 0) return '–';
    var units = ['B', 'KiB', 'MiB', 'GiB', 'TiB'], i = 0;
    while (n >= 1024 && i < units.length - 1) { n /= 1024; i++; }
    return (i ? n.toFixed(1) : n) + ' ' + units[i];
  }
  function percent(f) { return typeof f === 'number' ? (f * 100).toFixed(1) + ' %' : '–'; }
  function state(s) { return el('span', 'state st-' + String(s || 'unknown').replace(/[^a-z0-9_]/gi, ''), s || 'unknown'); }
  function link(href, label) { var a = el('a', null, label); a.href = href; return a; }
  function jobLink(id) { return link('/job?id=' + encodeURIComponent(id), id); }
  // rows: array of [label, value]; a value may be a DOM node.
  function kv(rows) {
    var dl = el('dl', 'kv');
    rows.forEach(function (r) {
      add(dl, el('dt', null, r[0]), add(el('dd'), r[1] instanceof Node ? r[1] : text(r[1])));
    });
    return dl;
  }
  // rows: array of arrays of cells; a cell may be a DOM node.
  function table(heads, rows, empty) {
    if (!rows.length) return el('p', 'muted', empty || 'None.');
    var t = el('table'), h = el('tr'), b = el('tbody');
    heads.forEach(function (x) { add(h, el('th', null, x)); });
    add(t, add(el('thead'), h), b);
    rows.forEach(function (r) {
      var tr = el('tr');
      r.forEach(function (c) { add(tr, add(el('td'), c instanceof Node ? c : text(c))); });
      add(b, tr);
    });
    return t;
  }
  function fill(id) { var e = document.getElementById(id); e.classList.remove('muted'); return clear(e); }
  return { el: el, add: add, clear: clear, get: get, error: error, present: present, text: text, time: time,
    bytes: bytes, percent: percent, state: state, link: link, jobLink: jobLink, kv: kv, table: table, fill: fill };
})();

// Overview: node, resources, executors and the paged execution history.
document.addEventListener('DOMContentLoaded', function () {
  if (document.body.dataset.page !== 'overview') return;
  var PAGE = 50, offset = 0, more = false, seq = 0;
  var source = document.getElementById('source');
  var prev = document.getElementById('prev');
  var next = document.getElementById('next');

  function overview() {
    return UI.get('/api/overview').then(function (o) {
      var r = o.resources || {};
      UI.add(UI.fill('node'), UI.kv([
        ['Dashboard', o.web_url], ['Flight URI', o.flight_uri], ['Started', UI.time(o.started_at_ms)],
        ['Uptime', UI.duration(o.uptime_ms)], ['Capacity', o.capacity + ' tasks'], ['Reserved', o.reserved_tasks + ' tasks']
      ]));
      UI.add(UI.fill('resources'), UI.kv([
        ['Processors', r.processors], ['CPU load', UI.percent(r.cpu_load)], ['Process CPU load', UI.percent(r.process_cpu_load)],
        ['Memory used', UI.present(r.memory_total_bytes) ? UI.bytes(r.memory_used_bytes) + ' of ' + UI.bytes(r.memory_total_bytes) : '–'],
        ['Heap used', UI.bytes(r.heap_used_bytes) + ' (committed ' + UI.bytes(r.heap_committed_bytes) +
          (UI.present(r.heap_max_bytes) ? ', max ' + UI.bytes(r.heap_max_bytes) : '') + ')'],
        ['Threads', r.threads], ['Observed', UI.time(r.observed_at_ms)]
      ]));
      var ex = UI.fill('executors');
      if (!(o.executors || []).length) UI.add(ex, UI.el('p', 'muted', 'None.'));
      else { var ul = UI.add(ex, UI.el('ul')); o.executors.forEach(function (x) { UI.add(ul, UI.el('li', null, x)); }); }
    });
  }
  function history() {
    var q = 'offset=' + offset + '&limit=' + (PAGE + 1) + '&source=' + source.value;
    var mine = ++seq;
    return UI.get('/api/history?' + q).then(function (h) {
      if (mine !== seq) return; // a newer request has been sent
      var recs = h.records || [];
      more = recs.length > PAGE;
      recs = recs.slice(0, PAGE);
      UI.add(UI.fill('history'), UI.table(['Record', 'Kind', 'Name', 'Source', 'State', 'Created', 'Duration'],
        recs.map(function (x) {
          return [UI.jobLink(x.record_id), x.kind, x.name || x.task_id, x.execution_source, UI.state(x.state),
            UI.time(x.created_at_ms), UI.span(x.created_at_ms, x.finished_at_ms, x.state)];
        }), 'No executions.'));
      document.getElementById('page').textContent = recs.length
        ? 'Records ' + (offset + 1) + '–' + (offset + recs.length) : 'Offset ' + offset;
      prev.disabled = offset === 0;
      next.disabled = !more;
    });
  }
  function refresh() {
    Promise.all([overview(), history()]).then(function () { UI.error(''); }, function (e) { UI.error(e.message); });
  }
  source.addEventListener('change', function () { offset = 0; refresh(); });
  prev.addEventListener('click', function () { offset = Math.max(0, offset - PAGE); refresh(); });
  next.addEventListener('click', function () { if (more) { offset += PAGE; refresh(); } });
  refresh();
  setInterval(refresh, 5000);
});
