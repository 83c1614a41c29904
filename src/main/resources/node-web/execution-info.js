// Job page: execution summary, timings, steps, execution units and port metrics: UI.executionInfo(record).
'use strict';
(function () {
  function failure(f) {
    if (!UI.present(f)) return null;
    return typeof f === 'object' && f.message ? f.message : UI.text(f);
  }
  function inputs(t) {
    return (t.inputs || []).map(function (b) {
      var from = b.task !== undefined && !b.remote ? b.task + '.' + b.output_port : b.uri;
      return b.port + ' ← ' + from + (b.view && b.view !== 'bytes' ? ' (' + b.view + ')' : '');
    }).join('\n');
  }
  function pairs(obj) {
    if (obj === null || typeof obj !== 'object') return UI.text(obj);
    return Object.keys(obj).map(function (k) { return k + ': ' + UI.text(obj[k]); }).join('\n');
  }
  UI.executionInfo = function (r) {
    var local = (r.graph_nodes || {}).local || {};
    var rows = [['Record', r.record_id], ['Kind', r.kind], ['Name', r.name], ['Source', r.execution_source],
      ['State', UI.state(r.state)], ['Execution ID', r.execution_id], ['Union', r.union_id],
      ['Output route', r.output_route], ['Execution mode', r.execution_mode], ['Fusion reason', r.fusion_reason]];
    var f = failure(r.failure) || failure(r.error);
    if (f) rows.push(['Failure', f]);
    if (r.graph_error) rows.push(['Graph', r.graph_error]);
    UI.add(UI.fill('info'), UI.kv(rows.filter(function (x) { return UI.present(x[1]); })));
    var t = [['Created', UI.time(r.created_at_ms)], ['Updated', UI.time(r.updated_at_ms)],
      ['Finished', UI.time(r.finished_at_ms)], ['Duration', UI.span(r.created_at_ms, r.finished_at_ms, r.state)]];
    if (r.prepared_at_ms > 0) t.push(['Prepared', UI.time(r.prepared_at_ms)]);
    if (r.execution_started_at_ms > 0) t.push(['Execution started', UI.time(r.execution_started_at_ms)]);
    if (UI.present(r.preparation_duration_ms)) t.push(['Preparation', UI.duration(r.preparation_duration_ms)]);
    if (UI.present(r.execution_duration_ms)) t.push(['Execution', UI.duration(r.execution_duration_ms)]);
    t.push(['Observed', UI.time(local.observed_at_ms)]);
    UI.add(UI.fill('timings'), UI.kv(t));
    UI.add(UI.fill('steps'), UI.table(['Step', 'Title', 'Operator', 'State', 'Inputs', 'Node'],
      (r.graph_steps || []).map(function (s) {
        return [s.id, s.title, s.operator, UI.state(s.state), UI.el('pre', 'cell', inputs(s) || '–'), s.node];
      }), 'No steps.'));
    UI.add(UI.fill('units'), UI.table(['Unit', 'Mode', 'State', 'Steps', 'Reason', 'Runtime'],
      (local.execution_units || []).map(function (u) {
        var rt = {};
        Object.keys(u).forEach(function (k) { if (k.indexOf('runtime_') === 0) rt[k] = u[k]; });
        return [u.id, u.mode, UI.state(u.state), (u.steps || []).join(', '), u.reason, UI.el('pre', 'cell', pairs(rt) || '–')];
      }), 'No execution units.'));
    var ports = local.ports || {};
    UI.add(UI.fill('ports'), UI.table(['Port', 'Metrics'], Object.keys(ports).map(function (k) {
      return [k, UI.el('pre', 'cell', pairs(ports[k]))];
    }), 'No port metrics.'));
  };
})();
