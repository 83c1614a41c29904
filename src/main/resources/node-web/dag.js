// Step graph drawn with G6 from graph_steps (inputs) and graph_outputs: UI.dag(record).
'use strict';
(function () {
  var graph = null, shown = '';
  var FILL = { succeeded: '#dafbe1', failed: '#ffebe9', expired: '#ffebe9', running: '#ddf4ff',
    committing: '#ddf4ff', ready_to_commit: '#ddf4ff', skipped: '#eeeeee', cancelled: '#eeeeee' };
  function cut(s, n) { s = String(s); return s.length > n ? s.slice(0, n - 1) + '…' : s; }
  function data(rec) {
    var nodes = [], edges = [], seen = {};
    function node(id, label, fill, stroke) {
      if (seen[id]) return;
      seen[id] = true;
      nodes.push({ id: id, style: { labelText: label, fill: fill, stroke: stroke } });
    }
    function edge(source, target, label) {
      edges.push({ id: 'e' + edges.length, source: source, target: target, style: { labelText: label } });
    }
    var steps = rec.graph_steps || [];
    steps.forEach(function (t) {
      node('step:' + t.id, cut(t.title || t.id, 26) + '\n' + cut(t.operator || '', 26) + '\n' + (t.state || 'unknown'),
        FILL[t.state] || '#fff8c5', '#57606a');
    });
    steps.forEach(function (t) {
      (t.inputs || []).forEach(function (b) {
        if (b.task !== undefined && seen['step:' + b.task]) {
          edge('step:' + b.task, 'step:' + t.id, b.output_port + ' → ' + b.port);
        } else if (b.uri) {
          node('in:' + b.uri, cut(b.uri, 30), '#f6f8fa', '#8c959f');
          edge('in:' + b.uri, 'step:' + t.id, b.port);
        }
      });
    });
    var outs = rec.graph_outputs || {};
    Object.keys(outs).forEach(function (k) {
      var o = outs[k] || {};
      if (!seen['step:' + o.task]) return;
      node('out:' + k, cut(k, 30), '#f6f8fa', '#8c959f');
      edge('step:' + o.task, 'out:' + k, o.port);
    });
    return { nodes: nodes, edges: edges };
  }
  UI.dag = function (rec) {
    var box = document.getElementById('dag'), note = document.getElementById('graph-note');
    var d = data(rec), key = JSON.stringify(d);
    note.hidden = !(rec.graph_error || !d.nodes.length || typeof G6 === 'undefined');
    note.textContent = rec.graph_error || (d.nodes.length ? 'G6 is not loaded.' : 'No steps.');
    box.hidden = !d.nodes.length || typeof G6 === 'undefined';
    if (box.hidden || key === shown) return;
    shown = key;
    if (graph) {
      graph.setData(d);
      graph.render();
      return;
    }
    graph = new G6.Graph({
      container: box,
      autoFit: 'view',
      padding: 24,
      data: d,
      node: { type: 'rect', style: { size: [190, 58], radius: 4, lineWidth: 1, labelPlacement: 'center',
        labelFontSize: 12, labelLineHeight: 16, labelFill: '#222' } },
      edge: { type: 'cubic-horizontal', style: { stroke: '#8c959f', endArrow: true, labelFontSize: 11,
        labelFill: '#555', labelBackground: true, labelBackgroundFill: '#ffffff' } },
      layout: { type: 'antv-dagre', rankdir: 'LR', nodesep: 24, ranksep: 70 },
      behaviors: ['drag-canvas', 'zoom-canvas']
    });
    graph.render();
  };
})();
