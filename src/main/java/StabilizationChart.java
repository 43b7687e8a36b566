/*
 * Plots a time series of C2H4 gain for each device ID in a JFreeChart panel.
 */
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The C2H4 gain of each stabilized device over time.
 */
public class StabilizationChart extends ChartPanel
{
	TimeSeriesCollection dataset;

	public StabilizationChart()
	{
		super(ChartFactory.createTimeSeriesChart("Stabilization", "Time", "C2H4 gain", new TimeSeriesCollection()));
		// Keeps the collection the chart was built on, so series added later appear on the plot.
		dataset = (TimeSeriesCollection) getChart().getXYPlot().getDataset();
	}

	public void addNewSeries(String deviceID)
	{
		// Adds a series only once per deviceID.
		if (dataset.getSeries(deviceID) == null) dataset.addSeries(new TimeSeries(deviceID));
	}

	public void appendDataset(float[] newData, String deviceID)
	{
		addNewSeries(deviceID);
		// Only newData[0] is plotted, stamped with the current millisecond; a second value in the
		// same millisecond replaces the first.
		dataset.getSeries(deviceID).addOrUpdate(new Millisecond(), newData[0]);
	}
}
