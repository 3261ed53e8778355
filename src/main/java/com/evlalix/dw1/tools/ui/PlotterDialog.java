/*
 * A frame that reads an input parameter ID, an output parameter ID, a step size and a period, then
 * sweeps the input parameter across its full range and reads the output after each step. The
 * results are drawn as a line plot in a new diagram window. actionPerformed validates the four
 * fields and calls startPlot, which runs the sweep on its own thread and then calls drawPlot. The
 * frame is disposed as soon as the sweep has started, and errors are reported with this frame as
 * parent.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.Parameter;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PlotterDialog extends JFrame implements ActionListener {

    private Device device;

    private JTextField inputIdField;

    private JTextField outputIdField;

    private JTextField stepField;

    private JTextField periodField;

    private JButton plotButton;

    /**
     * The x range always maps to this many units, and so does the y range when it is non-empty, so
     * the float coordinates keep enough precision.
     */
    private static final double pixelScale = 1000.0;

    public PlotterDialog(Device device) {
        super("Basic Plotter");
        this.device = device;
        setLocation(20, 30);
        setSize(300, 230);
        setBackground(UiUtils.WHITE_COLOR);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        JLabel inputIdLabel = new JLabel("Input Param ID:", SwingConstants.RIGHT);
        inputIdField = new JTextField("", 30);
        JLabel outputIdLabel = new JLabel("Output Param ID:", SwingConstants.RIGHT);
        outputIdField = new JTextField("", 30);
        JLabel stepLabel = new JLabel("step size:", SwingConstants.RIGHT);
        stepField = new JTextField("500", 20);
        JLabel periodLabel = new JLabel("period (ms):", SwingConstants.RIGHT);
        periodField = new JTextField("50", 20);

        plotButton = new JButton("Plot");
        getRootPane().setDefaultButton(plotButton); // plot button is default
        plotButton.setActionCommand("plot");
        plotButton.addActionListener(this); 

        Container contentPane = getContentPane();

        contentPane.setLayout(null);

        inputIdLabel.setBounds(5, 5, 120, 28);
        contentPane.add(inputIdLabel);
        inputIdField.setBounds(130, 5, 160, 28);
        contentPane.add(inputIdField);

        outputIdLabel.setBounds(5, 45, 120, 28);
        contentPane.add(outputIdLabel);
        outputIdField.setBounds(130, 45, 160, 28);
        contentPane.add(outputIdField);

        stepLabel.setBounds(5, 85, 120, 28);
        contentPane.add(stepLabel);
        stepField.setBounds(130, 85, 160, 28);
        contentPane.add(stepField);

        periodLabel.setBounds(5, 125, 120, 28);
        contentPane.add(periodLabel);
        periodField.setBounds(130, 125, 160, 28);
        contentPane.add(periodField);

        plotButton.setBounds(220, 165, 70, 28);
        contentPane.add(plotButton);

        setVisible(true);
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            String command = evt.getActionCommand();
            if (command.equals("plot")) {
                // Integer.decode also accepts hex, so "0x1F" gives 31, and IDs must fit in the
                // 16-bit range 0 to 65535.
                Integer inParamId = Integer.decode(inputIdField.getText());
                int inId = inParamId.intValue();
                if (inId < 0 || inId > 65535)
                    throw new Exception("input ID range error: " + inParamId);

                Integer outParamId = Integer.decode(outputIdField.getText());
                int outId = outParamId.intValue();
                if (outId < 0 || outId > 65535)
                    throw new Exception("output ID range error: " + outParamId);

                double step = Double.parseDouble(stepField.getText());
                // The step must lie between 1 and 10000 input units, and the period between 10 and
                // 1000 ms.
                if (step < 1.0 || step > 10000.0)
                    throw new Exception("step range error: " + step);

                long period = Long.parseLong(periodField.getText());
                if (period < 10L || period > 1000L)
                    throw new Exception("period range error: " + period);

                // startPlot returns once the thread has started, so the frame closes while the
                // sweep is still running, and a validation error leaves it open.
                startPlot(inId, outId, step, period);

                dispose();
            }
            else {
                throw new Exception("unhandled Action command in PlotterDialog: " + command);
            }
        }
        catch (Exception exc) {
            Toolbox.reportException(exc, this);
        }
    }

    private void startPlot(int inId, int outId, final double step, final long period)
    throws Exception {
        final Parameter inp = device.getParameter(inId);
        final Parameter outp = device.getParameter(outId);
        final double min = inp.getMinimum();
        final double max = inp.getMaximum();
        // Counts the samples from min in whole steps. With min 0, max 2000 and step 500 this gives
        // 1 + 4 = 5 samples, at 0, 500, 1000, 1500 and 2000. With max 1800 it gives 1 + 3.6
        // truncated to 4 samples, so the last sample is 1500 and max is never reached.
        final int count = (int)(1.0 + (max - min) / step);
        Runnable r = new Runnable() {
            public void run() {
                try {
                    double[] data = new double[count];
                    // Both bounds start at 0, so the y range always includes zero. For example,
                    // outputs from 100 to 300 give a range of 0 to 300.
                    double gmin = 0.0;
                    double gmax = 0.0;
                    ProgressFrame frame = new ProgressFrame(1);
                    frame.logMessage("Getting data for plot");
                    try {
                        for (int i = 0; i < count; i++) {
                            // The sweep stops early when matchesRange returns true, and any
                            // samples not taken stay 0.0.
                            if (frame.matchesRange(i, count)) {
                                break;
                            }
                            double in = min + i * step;
                            inp.setValue(in);
                            // Waits one period between setting the input and reading the output.
                            Thread.sleep(period);
                            data[i] = outp.fetchDoubleValue();
                            if (data[i] < gmin) {
                                gmin = data[i];
                            }
                            if (data[i] > gmax) {
                                gmax = data[i];
                            }
                        }
                    }
                    finally {
                        // The progress frame is reset even when setting or reading a parameter
                        // throws.
                        frame.reset();
                    }
                    // Runs on the plotter thread, not on the Swing event thread.
                    drawPlot(data, min, max, step, gmin, gmax);
                }
                catch (Exception exc) {
                    Toolbox.reportException(exc, PlotterDialog.this);
                }
            }
        };
        // Running the sweep on its own thread keeps the UI responsive, since it takes at least
        // count times period ms, for example 5 × 50 = 250 ms.
        Thread t = new Thread(r);
        t.setName("plotter");
        t.start();
    }

    private void drawPlot(double[] data, double xmin, double xmax, double xstep,
    double ymin, double ymax)
    throws Exception {
        // paths are drawn with float coordinates, we'll upscale a lot
        double scale = pixelScale / (xmax - xmin);
        // Falls back to the x scale when the y range is empty, which happens only when every
        // sample is 0. For example, x from 0 to 2000 gives a scale of 0.5, and y from 0 to 300
        // gives a y scale of about 3.33.
        double yscale = (ymax > ymin) ? pixelScale / (ymax - ymin) : scale;
        // The frame is 1000 units wide, and it is also 1000 units tall whenever the y scale comes
        // from the y range.
        Rectangle2D.Double border = new Rectangle2D.Double(
                    xmin * scale, ymin * yscale,
                    pixelScale, (ymax - ymin) * yscale);
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, data.length);
        // Each sample i is placed at x = xmin + i·xstep, which is the same input value that was
        // set for it during the sweep.
        path.moveTo((float)(xmin * scale), (float)(data[0] * yscale));
        for (int i = 1; i < data.length; i++) {
            double x = xmin + i * xstep;
            path.lineTo((float)(x * scale), (float)(data[i] * yscale));
        }
        GeneralPath axes = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        // An axis is drawn only when zero lies strictly inside its range. Because ymin starts at
        // 0, the horizontal axis appears only if some output was negative.
        if (ymin < 0.0 && ymax > 0.0) {
            axes.moveTo((float)(xmin * scale), 0.0f);
            axes.lineTo((float)(xmax * scale), 0.0f);
        }
        if (xmin < 0.0 && xmax > 0.0) {
            axes.moveTo(0.0f, (float)(ymin * yscale));
            axes.lineTo(0.0f, (float)(ymax * yscale));
        }
        GeneralPath grid = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        // Grid lines fall at multiples of 1000 raw units between -32000 and 32000, and only those
        // strictly inside each range are drawn. For example, x from 0 to 2000 gets a single
        // vertical line at 1000.
        for (int i = -32000; i <= 32000; i += 1000) {
            if (i > ymin && i < ymax) {
                grid.moveTo((float)(xmin * scale), (float)(i * yscale));
                grid.lineTo((float)(xmax * scale), (float)(i * yscale));
            }
            if (i > xmin && i < xmax) {
                grid.moveTo((float)(i * scale), (float)(ymin * yscale));
                grid.lineTo((float)(i * scale), (float)(ymax * yscale));
            }
        }

        // The shapes are listed with the border first and the data path last.
        ArrayList d = new ArrayList();
        d.add(new com.evlalix.dw1.tools.diagram.DvgShape(border, com.evlalix.dw1.tools.diagram.ShapeStyle.WHITE_WHITE));
        d.add(new com.evlalix.dw1.tools.diagram.DvgShape(grid, com.evlalix.dw1.tools.diagram.ShapeStyle.WHITE_GRAY_SCREEN, true));
        d.add(new com.evlalix.dw1.tools.diagram.DvgShape(axes, com.evlalix.dw1.tools.diagram.ShapeStyle.WHITE_BLUE_SCREEN, true));
        d.add(new com.evlalix.dw1.tools.diagram.DvgShape(path, com.evlalix.dw1.tools.diagram.ShapeStyle.WHITE_RED_SCREEN, true));

        VisibleWindow window = new VisibleWindow();
        window.setTitle("Plot");
        DiagramView view = window.getDiagramView();
        view.setDrawing(new com.evlalix.dw1.tools.diagram.DVGDocument(
                new com.evlalix.dw1.tools.diagram.Symbol(d), com.evlalix.dw1.tools.diagram.DRule.FLIP_Y));
        view.fitToPage();
    }
}
